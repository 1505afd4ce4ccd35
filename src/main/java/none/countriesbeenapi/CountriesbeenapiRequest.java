/*
 * Holds the standard query parameters that any call of the Countriesbeenapi service can carry, and
 * passes the HTTP method, URI template, body and response class on to the Google JSON client
 * request base. Each @Key field is sent as a query parameter under its field name, except the
 * token, which is sent as oauth_token. Every setter returns the same request, so calls can be
 * chained before the request is executed.
 */
package none.countriesbeenapi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

/**
 * Base of every Countriesbeenapi request: the standard query parameters of the service.
 */
public abstract class CountriesbeenapiRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  public CountriesbeenapiRequest(Countriesbeenapi client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  @Key
  private String alt;

  @Key
  private String fields;

  @Key
  private String key;

  @Key("oauth_token")
  private String oauthToken;

  @Key
  private Boolean prettyPrint;

  @Key
  private String quotaUser;

  @Key
  private String userIp;

  public CountriesbeenapiRequest<T> setAlt(String alt) {
    this.alt = alt;
    return this;
  }

  public CountriesbeenapiRequest<T> setFields(String fields) {
    this.fields = fields;
    return this;
  }

  public CountriesbeenapiRequest<T> setKey(String key) {
    this.key = key;
    return this;
  }

  public CountriesbeenapiRequest<T> setOauthToken(String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  public CountriesbeenapiRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  public CountriesbeenapiRequest<T> setQuotaUser(String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  public CountriesbeenapiRequest<T> setUserIp(String userIp) {
    this.userIp = userIp;
    return this;
  }

  /**
   * Narrows the return type of the generic parameter setter, so a chain of setters keeps this
   * request type instead of the base class.
   */
  @Override
  public CountriesbeenapiRequest<T> set(String parameterName, Object value) {
    return (CountriesbeenapiRequest<T>) super.set(parameterName, value);
  }
}
