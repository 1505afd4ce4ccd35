package none.countriesbeenapi;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

import none.countriesbeenapi.model.CountriesBeenApiConfirmData;
import none.countriesbeenapi.model.CountriesBeenApiPlaceData;
import none.countriesbeenapi.model.CountriesBeenApiPlacesUpdateDataCollection;
import none.countriesbeenapi.model.CountriesBeenApiSubUnitData;
import none.countriesbeenapi.model.CountriesBeenApiWeatherData;
import none.countriesbeenapi.model.PlacesSearchDataPlaceSearchDataCollection;

/**
 * Service definition for Countriesbeenapi (v1.2).
 *
 * <p>
 * This service uses {@link CountriesbeenapiRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
public class Countriesbeenapi extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  // Fails early when the client library is older than 1.15.
  static {
    // The test passes only when MAJOR_VERSION is exactly 1 and MINOR_VERSION is 15 or more. So 1 and 14 fail, and
    // so do 2 and 0, because the first clause demands equality rather than "at least". The value
    // VERSION fills the single %s in the message. Being in a static initializer, this runs once,
    // before the first Countriesbeenapi instance can exist.
    Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1 && com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.23.0 of the countriesbeenapi library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://None/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "countriesbeenapi/v1.2/";

  /**
   * The default encoded base URL of the service.
   */
  public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

  /**
   * The default encoded batch path of the service.
   */
  public static final String DEFAULT_BATCH_PATH = "batch";

  /**
   * Constructor.
   *
   * <p>
   * Use {@link Builder} if you need to specify any of the optional parameters.
   * </p>
   *
   * @param transport HTTP transport
   * @param jsonFactory JSON factory
   * @param httpRequestInitializer HTTP request initializer or {@code null} for none
   */
  public Countriesbeenapi(HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
      HttpRequestInitializer httpRequestInitializer) {
    // Hands everything to a new Builder, so this constructor and Builder.build share one path.
    // Both get the same default root URL, service path and batch path.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  Countriesbeenapi(Builder builder) {
    // Package-private, so instances come only from the public constructor above or from
    // Builder.build. The builder carries the transport, JSON factory, URLs and initializers into
    // the superclass.
    super(builder);
  }

  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    // Every request factory below calls this right after creating its request. It adds nothing
    // beyond the superclass today, but it is the one place where setup applied to every request of
    // this service would go.
    super.initialize(httpClientRequest);
  }

  /**
   * Create a request for the method "countriesbeenapi.addPlaceData".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link AddPlaceData#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public AddPlaceData addPlaceData() throws IOException {
    AddPlaceData result = new AddPlaceData();
    // Initializing before returning means a caller never holds an AddPlaceData that skipped
    // initialize. The protected constructor's own comment requires this call immediately after
    // construction.
    initialize(result);
    return result;
  }

  /**
   * Request for addPlaceData, answered with CountriesBeenApiConfirmData. As a non-static inner
   * class it is bound to the enclosing client and passes that client to its superclass, so it uses
   * that client's transport and URLs. All its data lives in the fields below.
   */
  public class AddPlaceData extends CountriesbeenapiRequest<CountriesBeenApiConfirmData> {

    /**
     * This string, not the class name, is the method path sent to the server, so it must match the
     * server's spelling exactly.
     */
    private static final String REST_PATH = "addPlaceData";

    /**
     * Create a request for the method "countriesbeenapi.addPlaceData".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link AddPlaceData#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected AddPlaceData() {
      // Uses GET with a null content argument, so even this adding call carries its values as
      // parameters of the request rather than in a body. The response class given here decides
      // what execute returns.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, CountriesBeenApiConfirmData.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      // Delegates unchanged. The override only restates the method on this request type.
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public AddPlaceData setAlt(String alt) {
      // Each standard setter narrows the superclass result to AddPlaceData so calls can be
      // chained. The cast holds only while the superclass returns this same request; any other
      // object would throw ClassCastException here.
      return (AddPlaceData) super.setAlt(alt);
    }

    @Override
    public AddPlaceData setFields(String fields) {
      return (AddPlaceData) super.setFields(fields);
    }

    @Override
    public AddPlaceData setKey(String key) {
      return (AddPlaceData) super.setKey(key);
    }

    @Override
    public AddPlaceData setOauthToken(String oauthToken) {
      return (AddPlaceData) super.setOauthToken(oauthToken);
    }

    @Override
    public AddPlaceData setPrettyPrint(Boolean prettyPrint) {
      return (AddPlaceData) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public AddPlaceData setQuotaUser(String quotaUser) {
      return (AddPlaceData) super.setQuotaUser(quotaUser);
    }

    @Override
    public AddPlaceData setUserIp(String userIp) {
      return (AddPlaceData) super.setUserIp(userIp);
    }

    /**
     * All parameters are boxed types, so null means "not set". A primitive would default to 0 and
     * could not tell an absent code from a real code of 0.
     */
    @Key
    private Long countriesBeenCountryCode;

    @Key
    private Long countriesBeenSubUnitCode;

    @Key
    private String countryName;

    @Key
    private String flagURL;

    @Key
    private String geonamesCountryCode;

    @Key
    private String geonamesId;

    @Key
    private String geonamesSubUnitCode;

    /**
     * No range check is made on latitude or longitude. Values outside -90..90 or -180..180, and
     * NaN, are stored as given.
     */
    @Key
    private java.lang.Double latitude;

    @Key
    private java.lang.Double longitude;

    @Key
    private String name;

    @Key
    private String subUnitImageURL;

    @Key
    private String subUnitName;

    @Key
    private String timeZone;

    @Key
    private String wikipediaURL;

    @Key
    private String wikivoyageURL;

    public Long getCountriesBeenCountryCode() {
      return countriesBeenCountryCode;
    }

    public AddPlaceData setCountriesBeenCountryCode(Long countriesBeenCountryCode) {
      // Typed setters store the value as given, accept null and return this for chaining. Nothing
      // in this class validates, trims or normalizes any of them.
      this.countriesBeenCountryCode = countriesBeenCountryCode;
      return this;
    }

    public Long getCountriesBeenSubUnitCode() {
      return countriesBeenSubUnitCode;
    }

    public AddPlaceData setCountriesBeenSubUnitCode(Long countriesBeenSubUnitCode) {
      this.countriesBeenSubUnitCode = countriesBeenSubUnitCode;
      return this;
    }

    public String getCountryName() {
      return countryName;
    }

    public AddPlaceData setCountryName(String countryName) {
      this.countryName = countryName;
      return this;
    }

    public String getFlagURL() {
      return flagURL;
    }

    public AddPlaceData setFlagURL(String flagURL) {
      this.flagURL = flagURL;
      return this;
    }

    public String getGeonamesCountryCode() {
      return geonamesCountryCode;
    }

    public AddPlaceData setGeonamesCountryCode(String geonamesCountryCode) {
      this.geonamesCountryCode = geonamesCountryCode;
      return this;
    }

    public String getGeonamesId() {
      return geonamesId;
    }

    public AddPlaceData setGeonamesId(String geonamesId) {
      this.geonamesId = geonamesId;
      return this;
    }

    public String getGeonamesSubUnitCode() {
      return geonamesSubUnitCode;
    }

    public AddPlaceData setGeonamesSubUnitCode(String geonamesSubUnitCode) {
      this.geonamesSubUnitCode = geonamesSubUnitCode;
      return this;
    }

    public java.lang.Double getLatitude() {
      return latitude;
    }

    public AddPlaceData setLatitude(java.lang.Double latitude) {
      this.latitude = latitude;
      return this;
    }

    public java.lang.Double getLongitude() {
      return longitude;
    }

    public AddPlaceData setLongitude(java.lang.Double longitude) {
      this.longitude = longitude;
      return this;
    }

    public String getName() {
      return name;
    }

    public AddPlaceData setName(String name) {
      this.name = name;
      return this;
    }

    public String getSubUnitImageURL() {
      return subUnitImageURL;
    }

    public AddPlaceData setSubUnitImageURL(String subUnitImageURL) {
      this.subUnitImageURL = subUnitImageURL;
      return this;
    }

    public String getSubUnitName() {
      return subUnitName;
    }

    public AddPlaceData setSubUnitName(String subUnitName) {
      this.subUnitName = subUnitName;
      return this;
    }

    public String getTimeZone() {
      return timeZone;
    }

    public AddPlaceData setTimeZone(String timeZone) {
      this.timeZone = timeZone;
      return this;
    }

    public String getWikipediaURL() {
      return wikipediaURL;
    }

    public AddPlaceData setWikipediaURL(String wikipediaURL) {
      this.wikipediaURL = wikipediaURL;
      return this;
    }

    public String getWikivoyageURL() {
      return wikivoyageURL;
    }

    public AddPlaceData setWikivoyageURL(String wikivoyageURL) {
      this.wikivoyageURL = wikivoyageURL;
      return this;
    }

    @Override
    public AddPlaceData set(String parameterName, Object value) {
      // Generic setter for parameters with no typed setter. The cast follows the same rule as the
      // typed setters: it relies on the superclass returning this request.
      return (AddPlaceData) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.addSubUnitData".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link AddSubUnitData#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public AddSubUnitData addSubUnitData() throws IOException {
    // Same rule as every factory here: the request is initialized before the caller sees it.
    AddSubUnitData result = new AddSubUnitData();
    initialize(result);
    return result;
  }

  /**
   * Request for addSubUnitData, answered with CountriesBeenApiConfirmData. It shares the code,
   * flag, image, time zone and link fields with AddPlaceData but adds capital details. Its only
   * coordinates are capitalLat and capitalLong, and it has no countryName or subUnitName.
   */
  public class AddSubUnitData extends CountriesbeenapiRequest<CountriesBeenApiConfirmData> {

    private static final String REST_PATH = "addSubUnitData";

    /**
     * Create a request for the method "countriesbeenapi.addSubUnitData".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link AddSubUnitData#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected AddSubUnitData() {
      // GET with null content again, so every field below is sent as a parameter.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, CountriesBeenApiConfirmData.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public AddSubUnitData setAlt(String alt) {
      return (AddSubUnitData) super.setAlt(alt);
    }

    @Override
    public AddSubUnitData setFields(String fields) {
      return (AddSubUnitData) super.setFields(fields);
    }

    @Override
    public AddSubUnitData setKey(String key) {
      return (AddSubUnitData) super.setKey(key);
    }

    @Override
    public AddSubUnitData setOauthToken(String oauthToken) {
      return (AddSubUnitData) super.setOauthToken(oauthToken);
    }

    @Override
    public AddSubUnitData setPrettyPrint(Boolean prettyPrint) {
      return (AddSubUnitData) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public AddSubUnitData setQuotaUser(String quotaUser) {
      return (AddSubUnitData) super.setQuotaUser(quotaUser);
    }

    @Override
    public AddSubUnitData setUserIp(String userIp) {
      return (AddSubUnitData) super.setUserIp(userIp);
    }

    @Key
    private String capitalID;

    /**
     * Capital coordinates get no range or pairing check. One can be set while the other stays
     * null.
     */
    @Key
    private java.lang.Double capitalLat;

    @Key
    private java.lang.Double capitalLong;

    @Key
    private String capitalName;

    /**
     * The countriesBeen codes are Long here, while the geonames codes below are String. Nothing in
     * this class converts between the two kinds.
     */
    @Key
    private Long countriesBeenCountryCode;

    @Key
    private Long countriesBeenSubUnitCode;

    @Key
    private String flagURL;

    @Key
    private String geonamesCountryCode;

    @Key
    private String geonamesId;

    @Key
    private String geonamesSubUnitCode;

    @Key
    private String name;

    @Key
    private String subUnitImageURL;

    @Key
    private String timeZone;

    @Key
    private String wikipediaURL;

    @Key
    private String wikivoyageURL;

    public String getCapitalID() {
      return capitalID;
    }

    public AddSubUnitData setCapitalID(String capitalID) {
      // Stored as given. A null or empty capitalID is not rejected here.
      this.capitalID = capitalID;
      return this;
    }

    public java.lang.Double getCapitalLat() {
      return capitalLat;
    }

    public AddSubUnitData setCapitalLat(java.lang.Double capitalLat) {
      this.capitalLat = capitalLat;
      return this;
    }

    public java.lang.Double getCapitalLong() {
      return capitalLong;
    }

    public AddSubUnitData setCapitalLong(java.lang.Double capitalLong) {
      this.capitalLong = capitalLong;
      return this;
    }

    public String getCapitalName() {
      return capitalName;
    }

    public AddSubUnitData setCapitalName(String capitalName) {
      this.capitalName = capitalName;
      return this;
    }

    public Long getCountriesBeenCountryCode() {
      return countriesBeenCountryCode;
    }

    public AddSubUnitData setCountriesBeenCountryCode(Long countriesBeenCountryCode) {
      this.countriesBeenCountryCode = countriesBeenCountryCode;
      return this;
    }

    public Long getCountriesBeenSubUnitCode() {
      return countriesBeenSubUnitCode;
    }

    public AddSubUnitData setCountriesBeenSubUnitCode(Long countriesBeenSubUnitCode) {
      this.countriesBeenSubUnitCode = countriesBeenSubUnitCode;
      return this;
    }

    public String getFlagURL() {
      return flagURL;
    }

    public AddSubUnitData setFlagURL(String flagURL) {
      this.flagURL = flagURL;
      return this;
    }

    public String getGeonamesCountryCode() {
      return geonamesCountryCode;
    }

    public AddSubUnitData setGeonamesCountryCode(String geonamesCountryCode) {
      this.geonamesCountryCode = geonamesCountryCode;
      return this;
    }

    public String getGeonamesId() {
      return geonamesId;
    }

    public AddSubUnitData setGeonamesId(String geonamesId) {
      this.geonamesId = geonamesId;
      return this;
    }

    public String getGeonamesSubUnitCode() {
      return geonamesSubUnitCode;
    }

    public AddSubUnitData setGeonamesSubUnitCode(String geonamesSubUnitCode) {
      this.geonamesSubUnitCode = geonamesSubUnitCode;
      return this;
    }

    public String getName() {
      return name;
    }

    public AddSubUnitData setName(String name) {
      this.name = name;
      return this;
    }

    public String getSubUnitImageURL() {
      return subUnitImageURL;
    }

    public AddSubUnitData setSubUnitImageURL(String subUnitImageURL) {
      this.subUnitImageURL = subUnitImageURL;
      return this;
    }

    public String getTimeZone() {
      return timeZone;
    }

    public AddSubUnitData setTimeZone(String timeZone) {
      this.timeZone = timeZone;
      return this;
    }

    public String getWikipediaURL() {
      return wikipediaURL;
    }

    public AddSubUnitData setWikipediaURL(String wikipediaURL) {
      this.wikipediaURL = wikipediaURL;
      return this;
    }

    public String getWikivoyageURL() {
      return wikivoyageURL;
    }

    public AddSubUnitData setWikivoyageURL(String wikivoyageURL) {
      this.wikivoyageURL = wikivoyageURL;
      return this;
    }

    @Override
    public AddSubUnitData set(String parameterName, Object value) {
      // Same cast rule as the other set overrides.
      return (AddSubUnitData) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.addSuggestion".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link AddSuggestion#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public AddSuggestion addSuggestion() throws IOException {
    // Initialized before return, like every other factory.
    AddSuggestion result = new AddSuggestion();
    initialize(result);
    return result;
  }

  /**
   * Request for addSuggestion, answered with CountriesBeenApiConfirmData. It carries three
   * strings: message, type and uid. None is required at this level, so a request with all three
   * null still builds.
   */
  public class AddSuggestion extends CountriesbeenapiRequest<CountriesBeenApiConfirmData> {

    private static final String REST_PATH = "addSuggestion";

    /**
     * Create a request for the method "countriesbeenapi.addSuggestion".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link AddSuggestion#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected AddSuggestion() {
      // GET with null content, so the message text travels as a parameter. Its length is not
      // limited here.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, CountriesBeenApiConfirmData.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public AddSuggestion setAlt(String alt) {
      return (AddSuggestion) super.setAlt(alt);
    }

    @Override
    public AddSuggestion setFields(String fields) {
      return (AddSuggestion) super.setFields(fields);
    }

    @Override
    public AddSuggestion setKey(String key) {
      return (AddSuggestion) super.setKey(key);
    }

    @Override
    public AddSuggestion setOauthToken(String oauthToken) {
      return (AddSuggestion) super.setOauthToken(oauthToken);
    }

    @Override
    public AddSuggestion setPrettyPrint(Boolean prettyPrint) {
      return (AddSuggestion) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public AddSuggestion setQuotaUser(String quotaUser) {
      return (AddSuggestion) super.setQuotaUser(quotaUser);
    }

    @Override
    public AddSuggestion setUserIp(String userIp) {
      return (AddSuggestion) super.setUserIp(userIp);
    }

    @Key
    private String message;

    @Key
    private String type;

    @Key
    private String uid;

    public String getMessage() {
      return message;
    }

    public AddSuggestion setMessage(String message) {
      // Stored as given, with no length or content check before sending.
      this.message = message;
      return this;
    }

    public String getType() {
      return type;
    }

    public AddSuggestion setType(String type) {
      this.type = type;
      return this;
    }

    public String getUid() {
      return uid;
    }

    public AddSuggestion setUid(String uid) {
      this.uid = uid;
      return this;
    }

    @Override
    public AddSuggestion set(String parameterName, Object value) {
      return (AddSuggestion) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.addWeatherData".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link AddWeatherData#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public AddWeatherData addWeatherData() throws IOException {
    // Initialized before return.
    AddWeatherData result = new AddWeatherData();
    initialize(result);
    return result;
  }

  /**
   * Request for addWeatherData, answered with CountriesBeenApiConfirmData. A location is given by
   * countriesBeenId plus locationLat and locationLong, and readings come as three parallel lists.
   */
  public class AddWeatherData extends CountriesbeenapiRequest<CountriesBeenApiConfirmData> {

    private static final String REST_PATH = "addWeatherData";

    /**
     * Create a request for the method "countriesbeenapi.addWeatherData".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link AddWeatherData#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected AddWeatherData() {
      // GET with null content, so the three lists below also travel as parameters.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, CountriesBeenApiConfirmData.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public AddWeatherData setAlt(String alt) {
      return (AddWeatherData) super.setAlt(alt);
    }

    @Override
    public AddWeatherData setFields(String fields) {
      return (AddWeatherData) super.setFields(fields);
    }

    @Override
    public AddWeatherData setKey(String key) {
      return (AddWeatherData) super.setKey(key);
    }

    @Override
    public AddWeatherData setOauthToken(String oauthToken) {
      return (AddWeatherData) super.setOauthToken(oauthToken);
    }

    @Override
    public AddWeatherData setPrettyPrint(Boolean prettyPrint) {
      return (AddWeatherData) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public AddWeatherData setQuotaUser(String quotaUser) {
      return (AddWeatherData) super.setQuotaUser(quotaUser);
    }

    @Override
    public AddWeatherData setUserIp(String userIp) {
      return (AddWeatherData) super.setUserIp(userIp);
    }

    @Key
    private Long countriesBeenId;

    @Key
    private java.lang.Double locationLat;

    @Key
    private java.lang.Double locationLong;

    /**
     * maxTemp and minTemp hold Long, so fractional readings must be rounded before they are set.
     * precipitation holds Double. Nothing here checks that the three lists are the same length or
     * that position i means the same thing in each.
     */
    @Key
    private java.util.List<Long> maxTemp;

    @Key
    private java.util.List<Long> minTemp;

    @Key
    private java.util.List<java.lang.Double> precipitation;

    public Long getCountriesBeenId() {
      return countriesBeenId;
    }

    public AddWeatherData setCountriesBeenId(Long countriesBeenId) {
      this.countriesBeenId = countriesBeenId;
      return this;
    }

    public java.lang.Double getLocationLat() {
      return locationLat;
    }

    public AddWeatherData setLocationLat(java.lang.Double locationLat) {
      this.locationLat = locationLat;
      return this;
    }

    public java.lang.Double getLocationLong() {
      return locationLong;
    }

    public AddWeatherData setLocationLong(java.lang.Double locationLong) {
      this.locationLong = locationLong;
      return this;
    }

    public java.util.List<Long> getMaxTemp() {
      return maxTemp;
    }

    public AddWeatherData setMaxTemp(java.util.List<Long> maxTemp) {
      // Stores the caller's list reference, not a copy. Adding to or clearing that list after this
      // call changes what the request holds when it runs. Null and an empty list are both
      // accepted.
      this.maxTemp = maxTemp;
      return this;
    }

    public java.util.List<Long> getMinTemp() {
      return minTemp;
    }

    public AddWeatherData setMinTemp(java.util.List<Long> minTemp) {
      // Same reference rule as setMaxTemp.
      this.minTemp = minTemp;
      return this;
    }

    public java.util.List<java.lang.Double> getPrecipitation() {
      return precipitation;
    }

    public AddWeatherData setPrecipitation(java.util.List<java.lang.Double> precipitation) {
      // Same reference rule as setMaxTemp.
      this.precipitation = precipitation;
      return this;
    }

    @Override
    public AddWeatherData set(String parameterName, Object value) {
      return (AddWeatherData) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.getPlaceDataById".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link GetPlaceDataById#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public GetPlaceDataById getPlaceDataById() throws IOException {
    // Initialized before return.
    GetPlaceDataById result = new GetPlaceDataById();
    initialize(result);
    return result;
  }

  /**
   * Request for getPlaceDataById, answered with a single CountriesBeenApiPlaceData rather than a
   * collection.
   */
  public class GetPlaceDataById extends CountriesbeenapiRequest<CountriesBeenApiPlaceData> {

    private static final String REST_PATH = "getPlaceDataById";

    /**
     * Create a request for the method "countriesbeenapi.getPlaceDataById".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link GetPlaceDataById#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected GetPlaceDataById() {
      // GET with null content; placeID is the only request-specific parameter.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, CountriesBeenApiPlaceData.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public GetPlaceDataById setAlt(String alt) {
      return (GetPlaceDataById) super.setAlt(alt);
    }

    @Override
    public GetPlaceDataById setFields(String fields) {
      return (GetPlaceDataById) super.setFields(fields);
    }

    @Override
    public GetPlaceDataById setKey(String key) {
      return (GetPlaceDataById) super.setKey(key);
    }

    @Override
    public GetPlaceDataById setOauthToken(String oauthToken) {
      return (GetPlaceDataById) super.setOauthToken(oauthToken);
    }

    @Override
    public GetPlaceDataById setPrettyPrint(Boolean prettyPrint) {
      return (GetPlaceDataById) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetPlaceDataById setQuotaUser(String quotaUser) {
      return (GetPlaceDataById) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetPlaceDataById setUserIp(String userIp) {
      return (GetPlaceDataById) super.setUserIp(userIp);
    }

    /**
     * A null placeID is not rejected here, so the request can be sent without one.
     */
    @Key
    private Long placeID;

    public Long getPlaceID() {
      return placeID;
    }

    public GetPlaceDataById setPlaceID(Long placeID) {
      this.placeID = placeID;
      return this;
    }

    @Override
    public GetPlaceDataById set(String parameterName, Object value) {
      return (GetPlaceDataById) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.getPlacesByIds".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link GetPlacesByIds#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public GetPlacesByIds getPlacesByIds() throws IOException {
    // Initialized before return.
    GetPlacesByIds result = new GetPlacesByIds();
    initialize(result);
    return result;
  }

  /**
   * Request for getPlacesByIds. It returns the same collection type as the location and name
   * searches, so results from all of them can be handled alike.
   */
  public class GetPlacesByIds extends CountriesbeenapiRequest<PlacesSearchDataPlaceSearchDataCollection> {

    private static final String REST_PATH = "getPlacesByIds";

    /**
     * Create a request for the method "countriesbeenapi.getPlacesByIds".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link GetPlacesByIds#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected GetPlacesByIds() {
      // GET with null content; the id list is sent as a parameter.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, PlacesSearchDataPlaceSearchDataCollection.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public GetPlacesByIds setAlt(String alt) {
      return (GetPlacesByIds) super.setAlt(alt);
    }

    @Override
    public GetPlacesByIds setFields(String fields) {
      return (GetPlacesByIds) super.setFields(fields);
    }

    @Override
    public GetPlacesByIds setKey(String key) {
      return (GetPlacesByIds) super.setKey(key);
    }

    @Override
    public GetPlacesByIds setOauthToken(String oauthToken) {
      return (GetPlacesByIds) super.setOauthToken(oauthToken);
    }

    @Override
    public GetPlacesByIds setPrettyPrint(Boolean prettyPrint) {
      return (GetPlacesByIds) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetPlacesByIds setQuotaUser(String quotaUser) {
      return (GetPlacesByIds) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetPlacesByIds setUserIp(String userIp) {
      return (GetPlacesByIds) super.setUserIp(userIp);
    }

    /**
     * Duplicates are not removed and an empty or null list is not rejected here.
     */
    @Key
    private java.util.List<Long> placeIds;

    public java.util.List<Long> getPlaceIds() {
      return placeIds;
    }

    public GetPlacesByIds setPlaceIds(java.util.List<Long> placeIds) {
      // Stores the caller's list reference, so later changes to that list show up in this request.
      this.placeIds = placeIds;
      return this;
    }

    @Override
    public GetPlacesByIds set(String parameterName, Object value) {
      return (GetPlacesByIds) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.getPlacesFromLocation".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link GetPlacesFromLocation#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public GetPlacesFromLocation getPlacesFromLocation() throws IOException {
    // Initialized before return.
    GetPlacesFromLocation result = new GetPlacesFromLocation();
    initialize(result);
    return result;
  }

  /**
   * Request for getPlacesFromLocation: a point given by latitude and longitude, a radius and an
   * optional kind, answered with a place collection.
   */
  public class GetPlacesFromLocation extends CountriesbeenapiRequest<PlacesSearchDataPlaceSearchDataCollection> {

    private static final String REST_PATH = "getPlacesFromLocation";

    /**
     * Create a request for the method "countriesbeenapi.getPlacesFromLocation".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link GetPlacesFromLocation#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected GetPlacesFromLocation() {
      // GET with null content, returning the shared place collection type.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, PlacesSearchDataPlaceSearchDataCollection.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public GetPlacesFromLocation setAlt(String alt) {
      return (GetPlacesFromLocation) super.setAlt(alt);
    }

    @Override
    public GetPlacesFromLocation setFields(String fields) {
      return (GetPlacesFromLocation) super.setFields(fields);
    }

    @Override
    public GetPlacesFromLocation setKey(String key) {
      return (GetPlacesFromLocation) super.setKey(key);
    }

    @Override
    public GetPlacesFromLocation setOauthToken(String oauthToken) {
      return (GetPlacesFromLocation) super.setOauthToken(oauthToken);
    }

    @Override
    public GetPlacesFromLocation setPrettyPrint(Boolean prettyPrint) {
      return (GetPlacesFromLocation) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetPlacesFromLocation setQuotaUser(String quotaUser) {
      return (GetPlacesFromLocation) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetPlacesFromLocation setUserIp(String userIp) {
      return (GetPlacesFromLocation) super.setUserIp(userIp);
    }

    @Key
    private String kind;

    @Key
    private java.lang.Double latitude;

    @Key
    private java.lang.Double longitude;

    /**
     * radius is a Long, so fractional distances cannot be expressed. This code fixes no unit and
     * no bounds; zero and negative values are stored as given.
     */
    @Key
    private Long radius;

    public String getKind() {
      return kind;
    }

    public GetPlacesFromLocation setKind(String kind) {
      this.kind = kind;
      return this;
    }

    public java.lang.Double getLatitude() {
      return latitude;
    }

    public GetPlacesFromLocation setLatitude(java.lang.Double latitude) {
      this.latitude = latitude;
      return this;
    }

    public java.lang.Double getLongitude() {
      return longitude;
    }

    public GetPlacesFromLocation setLongitude(java.lang.Double longitude) {
      this.longitude = longitude;
      return this;
    }

    public Long getRadius() {
      return radius;
    }

    public GetPlacesFromLocation setRadius(Long radius) {
      this.radius = radius;
      return this;
    }

    @Override
    public GetPlacesFromLocation set(String parameterName, Object value) {
      return (GetPlacesFromLocation) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.getPlacesFromLocationV2".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link GetPlacesFromLocationV2#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public GetPlacesFromLocationV2 getPlacesFromLocationV2() throws IOException {
    // Initialized before return.
    GetPlacesFromLocationV2 result = new GetPlacesFromLocationV2();
    initialize(result);
    return result;
  }

  /**
   * Request for getPlacesFromLocation_v2. It takes level in place of the radius of
   * GetPlacesFromLocation, and returns the same collection type.
   */
  public class GetPlacesFromLocationV2 extends CountriesbeenapiRequest<PlacesSearchDataPlaceSearchDataCollection> {

    /**
     * The path keeps the underscore even though the class and factory names say V2. The string is
     * what reaches the server, so it must not be renamed to match the Java name.
     */
    private static final String REST_PATH = "getPlacesFromLocation_v2";

    /**
     * Create a request for the method "countriesbeenapi.getPlacesFromLocationV2".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link GetPlacesFromLocationV2#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected GetPlacesFromLocationV2() {
      // GET with null content, like the first version.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, PlacesSearchDataPlaceSearchDataCollection.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public GetPlacesFromLocationV2 setAlt(String alt) {
      return (GetPlacesFromLocationV2) super.setAlt(alt);
    }

    @Override
    public GetPlacesFromLocationV2 setFields(String fields) {
      return (GetPlacesFromLocationV2) super.setFields(fields);
    }

    @Override
    public GetPlacesFromLocationV2 setKey(String key) {
      return (GetPlacesFromLocationV2) super.setKey(key);
    }

    @Override
    public GetPlacesFromLocationV2 setOauthToken(String oauthToken) {
      return (GetPlacesFromLocationV2) super.setOauthToken(oauthToken);
    }

    @Override
    public GetPlacesFromLocationV2 setPrettyPrint(Boolean prettyPrint) {
      return (GetPlacesFromLocationV2) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetPlacesFromLocationV2 setQuotaUser(String quotaUser) {
      return (GetPlacesFromLocationV2) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetPlacesFromLocationV2 setUserIp(String userIp) {
      return (GetPlacesFromLocationV2) super.setUserIp(userIp);
    }

    @Key
    private String kind;

    @Key
    private java.lang.Double latitude;

    /**
     * level is a Long with no range check here; null leaves it unset.
     */
    @Key
    private Long level;

    @Key
    private java.lang.Double longitude;

    public String getKind() {
      return kind;
    }

    public GetPlacesFromLocationV2 setKind(String kind) {
      this.kind = kind;
      return this;
    }

    public java.lang.Double getLatitude() {
      return latitude;
    }

    public GetPlacesFromLocationV2 setLatitude(java.lang.Double latitude) {
      this.latitude = latitude;
      return this;
    }

    public Long getLevel() {
      return level;
    }

    public GetPlacesFromLocationV2 setLevel(Long level) {
      this.level = level;
      return this;
    }

    public java.lang.Double getLongitude() {
      return longitude;
    }

    public GetPlacesFromLocationV2 setLongitude(java.lang.Double longitude) {
      this.longitude = longitude;
      return this;
    }

    @Override
    public GetPlacesFromLocationV2 set(String parameterName, Object value) {
      return (GetPlacesFromLocationV2) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.getPlacesFromName".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link GetPlacesFromName#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public GetPlacesFromName getPlacesFromName() throws IOException {
    // Initialized before return.
    GetPlacesFromName result = new GetPlacesFromName();
    initialize(result);
    return result;
  }

  /**
   * Request for getPlacesFromName: a name, optionally narrowed by kind, countryIdx and subUnitIdx,
   * answered with a place collection.
   */
  public class GetPlacesFromName extends CountriesbeenapiRequest<PlacesSearchDataPlaceSearchDataCollection> {

    private static final String REST_PATH = "getPlacesFromName";

    /**
     * Create a request for the method "countriesbeenapi.getPlacesFromName".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link GetPlacesFromName#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected GetPlacesFromName() {
      // GET with null content, so the name text goes out as a parameter.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, PlacesSearchDataPlaceSearchDataCollection.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public GetPlacesFromName setAlt(String alt) {
      return (GetPlacesFromName) super.setAlt(alt);
    }

    @Override
    public GetPlacesFromName setFields(String fields) {
      return (GetPlacesFromName) super.setFields(fields);
    }

    @Override
    public GetPlacesFromName setKey(String key) {
      return (GetPlacesFromName) super.setKey(key);
    }

    @Override
    public GetPlacesFromName setOauthToken(String oauthToken) {
      return (GetPlacesFromName) super.setOauthToken(oauthToken);
    }

    @Override
    public GetPlacesFromName setPrettyPrint(Boolean prettyPrint) {
      return (GetPlacesFromName) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetPlacesFromName setQuotaUser(String quotaUser) {
      return (GetPlacesFromName) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetPlacesFromName setUserIp(String userIp) {
      return (GetPlacesFromName) super.setUserIp(userIp);
    }

    /**
     * countryIdx and subUnitIdx are different fields from the countriesBeen codes used by the add
     * requests. This class does not map one to the other.
     */
    @Key
    private Long countryIdx;

    @Key
    private String kind;

    /**
     * An empty or null name is not rejected here.
     */
    @Key
    private String name;

    @Key
    private Long subUnitIdx;

    public Long getCountryIdx() {
      return countryIdx;
    }

    public GetPlacesFromName setCountryIdx(Long countryIdx) {
      this.countryIdx = countryIdx;
      return this;
    }

    public String getKind() {
      return kind;
    }

    public GetPlacesFromName setKind(String kind) {
      this.kind = kind;
      return this;
    }

    public String getName() {
      return name;
    }

    public GetPlacesFromName setName(String name) {
      this.name = name;
      return this;
    }

    public Long getSubUnitIdx() {
      return subUnitIdx;
    }

    public GetPlacesFromName setSubUnitIdx(Long subUnitIdx) {
      this.subUnitIdx = subUnitIdx;
      return this;
    }

    @Override
    public GetPlacesFromName set(String parameterName, Object value) {
      return (GetPlacesFromName) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.getPlacesUpdate".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link GetPlacesUpdate#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public GetPlacesUpdate getPlacesUpdate() throws IOException {
    // Initialized before return.
    GetPlacesUpdate result = new GetPlacesUpdate();
    initialize(result);
    return result;
  }

  /**
   * Request for getPlacesUpdate, answered with CountriesBeenApiPlacesUpdateDataCollection rather
   * than the search collection used by the other place lookups.
   */
  public class GetPlacesUpdate extends CountriesbeenapiRequest<CountriesBeenApiPlacesUpdateDataCollection> {

    private static final String REST_PATH = "getPlacesUpdate";

    /**
     * Create a request for the method "countriesbeenapi.getPlacesUpdate".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link GetPlacesUpdate#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected GetPlacesUpdate() {
      // GET with null content; the id list is the only request-specific parameter.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, CountriesBeenApiPlacesUpdateDataCollection.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public GetPlacesUpdate setAlt(String alt) {
      return (GetPlacesUpdate) super.setAlt(alt);
    }

    @Override
    public GetPlacesUpdate setFields(String fields) {
      return (GetPlacesUpdate) super.setFields(fields);
    }

    @Override
    public GetPlacesUpdate setKey(String key) {
      return (GetPlacesUpdate) super.setKey(key);
    }

    @Override
    public GetPlacesUpdate setOauthToken(String oauthToken) {
      return (GetPlacesUpdate) super.setOauthToken(oauthToken);
    }

    @Override
    public GetPlacesUpdate setPrettyPrint(Boolean prettyPrint) {
      return (GetPlacesUpdate) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetPlacesUpdate setQuotaUser(String quotaUser) {
      return (GetPlacesUpdate) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetPlacesUpdate setUserIp(String userIp) {
      return (GetPlacesUpdate) super.setUserIp(userIp);
    }

    /**
     * Held by reference and not checked for duplicates, emptiness or null.
     */
    @Key
    private java.util.List<Long> countriesBeenIds;

    public java.util.List<Long> getCountriesBeenIds() {
      return countriesBeenIds;
    }

    public GetPlacesUpdate setCountriesBeenIds(java.util.List<Long> countriesBeenIds) {
      this.countriesBeenIds = countriesBeenIds;
      return this;
    }

    @Override
    public GetPlacesUpdate set(String parameterName, Object value) {
      return (GetPlacesUpdate) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.getPopularPlacesPerSubUnit".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link GetPopularPlacesPerSubUnit#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public GetPopularPlacesPerSubUnit getPopularPlacesPerSubUnit() throws IOException {
    // Initialized before return.
    GetPopularPlacesPerSubUnit result = new GetPopularPlacesPerSubUnit();
    initialize(result);
    return result;
  }

  /**
   * Request for getPopularPlacesPerSubUnit. It identifies the sub-unit by countryIdx and
   * subUnitIdx and returns the shared place collection type.
   */
  public class GetPopularPlacesPerSubUnit extends CountriesbeenapiRequest<PlacesSearchDataPlaceSearchDataCollection> {

    private static final String REST_PATH = "getPopularPlacesPerSubUnit";

    /**
     * Create a request for the method "countriesbeenapi.getPopularPlacesPerSubUnit".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link GetPopularPlacesPerSubUnit#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be
     * called to initialize this instance immediately after invoking the constructor. </p>
     */
    protected GetPopularPlacesPerSubUnit() {
      // GET with null content.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, PlacesSearchDataPlaceSearchDataCollection.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public GetPopularPlacesPerSubUnit setAlt(String alt) {
      return (GetPopularPlacesPerSubUnit) super.setAlt(alt);
    }

    @Override
    public GetPopularPlacesPerSubUnit setFields(String fields) {
      return (GetPopularPlacesPerSubUnit) super.setFields(fields);
    }

    @Override
    public GetPopularPlacesPerSubUnit setKey(String key) {
      return (GetPopularPlacesPerSubUnit) super.setKey(key);
    }

    @Override
    public GetPopularPlacesPerSubUnit setOauthToken(String oauthToken) {
      return (GetPopularPlacesPerSubUnit) super.setOauthToken(oauthToken);
    }

    @Override
    public GetPopularPlacesPerSubUnit setPrettyPrint(Boolean prettyPrint) {
      return (GetPopularPlacesPerSubUnit) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetPopularPlacesPerSubUnit setQuotaUser(String quotaUser) {
      return (GetPopularPlacesPerSubUnit) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetPopularPlacesPerSubUnit setUserIp(String userIp) {
      return (GetPopularPlacesPerSubUnit) super.setUserIp(userIp);
    }

    /**
     * Both indexes are optional here. Nothing checks that subUnitIdx belongs to countryIdx.
     */
    @Key
    private Long countryIdx;

    @Key
    private Long subUnitIdx;

    public Long getCountryIdx() {
      return countryIdx;
    }

    public GetPopularPlacesPerSubUnit setCountryIdx(Long countryIdx) {
      this.countryIdx = countryIdx;
      return this;
    }

    public Long getSubUnitIdx() {
      return subUnitIdx;
    }

    public GetPopularPlacesPerSubUnit setSubUnitIdx(Long subUnitIdx) {
      this.subUnitIdx = subUnitIdx;
      return this;
    }

    @Override
    public GetPopularPlacesPerSubUnit set(String parameterName, Object value) {
      return (GetPopularPlacesPerSubUnit) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.getSubUnitData".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link GetSubUnitData#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public GetSubUnitData getSubUnitData() throws IOException {
    // Initialized before return.
    GetSubUnitData result = new GetSubUnitData();
    initialize(result);
    return result;
  }

  /**
   * Request for getSubUnitData, answered with a single CountriesBeenApiSubUnitData. It accepts
   * countryIdx, subUnitIdx and name together, and nothing here requires any of them or checks that
   * they agree.
   */
  public class GetSubUnitData extends CountriesbeenapiRequest<CountriesBeenApiSubUnitData> {

    private static final String REST_PATH = "getSubUnitData";

    /**
     * Create a request for the method "countriesbeenapi.getSubUnitData".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link GetSubUnitData#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected GetSubUnitData() {
      // GET with null content.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, CountriesBeenApiSubUnitData.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public GetSubUnitData setAlt(String alt) {
      return (GetSubUnitData) super.setAlt(alt);
    }

    @Override
    public GetSubUnitData setFields(String fields) {
      return (GetSubUnitData) super.setFields(fields);
    }

    @Override
    public GetSubUnitData setKey(String key) {
      return (GetSubUnitData) super.setKey(key);
    }

    @Override
    public GetSubUnitData setOauthToken(String oauthToken) {
      return (GetSubUnitData) super.setOauthToken(oauthToken);
    }

    @Override
    public GetSubUnitData setPrettyPrint(Boolean prettyPrint) {
      return (GetSubUnitData) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetSubUnitData setQuotaUser(String quotaUser) {
      return (GetSubUnitData) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetSubUnitData setUserIp(String userIp) {
      return (GetSubUnitData) super.setUserIp(userIp);
    }

    @Key
    private Long countryIdx;

    @Key
    private String name;

    @Key
    private Long subUnitIdx;

    public Long getCountryIdx() {
      return countryIdx;
    }

    public GetSubUnitData setCountryIdx(Long countryIdx) {
      this.countryIdx = countryIdx;
      return this;
    }

    public String getName() {
      return name;
    }

    public GetSubUnitData setName(String name) {
      this.name = name;
      return this;
    }

    public Long getSubUnitIdx() {
      return subUnitIdx;
    }

    public GetSubUnitData setSubUnitIdx(Long subUnitIdx) {
      this.subUnitIdx = subUnitIdx;
      return this;
    }

    @Override
    public GetSubUnitData set(String parameterName, Object value) {
      return (GetSubUnitData) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.getWeatherData".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link GetWeatherData#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public GetWeatherData getWeatherData() throws IOException {
    // Initialized before return.
    GetWeatherData result = new GetWeatherData();
    initialize(result);
    return result;
  }

  /**
   * Request for getWeatherData, answered with CountriesBeenApiWeatherData. locationID is its only
   * request-specific parameter.
   */
  public class GetWeatherData extends CountriesbeenapiRequest<CountriesBeenApiWeatherData> {

    private static final String REST_PATH = "getWeatherData";

    /**
     * Create a request for the method "countriesbeenapi.getWeatherData".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link GetWeatherData#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to initialize this
     * instance immediately after invoking the constructor. </p>
     */
    protected GetWeatherData() {
      // GET with null content.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, CountriesBeenApiWeatherData.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public GetWeatherData setAlt(String alt) {
      return (GetWeatherData) super.setAlt(alt);
    }

    @Override
    public GetWeatherData setFields(String fields) {
      return (GetWeatherData) super.setFields(fields);
    }

    @Override
    public GetWeatherData setKey(String key) {
      return (GetWeatherData) super.setKey(key);
    }

    @Override
    public GetWeatherData setOauthToken(String oauthToken) {
      return (GetWeatherData) super.setOauthToken(oauthToken);
    }

    @Override
    public GetWeatherData setPrettyPrint(Boolean prettyPrint) {
      return (GetWeatherData) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetWeatherData setQuotaUser(String quotaUser) {
      return (GetWeatherData) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetWeatherData setUserIp(String userIp) {
      return (GetWeatherData) super.setUserIp(userIp);
    }

    /**
     * A null locationID is not rejected here.
     */
    @Key
    private Long locationID;

    public Long getLocationID() {
      return locationID;
    }

    public GetWeatherData setLocationID(Long locationID) {
      this.locationID = locationID;
      return this;
    }

    @Override
    public GetWeatherData set(String parameterName, Object value) {
      return (GetWeatherData) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.setPlaceActivity".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link SetPlaceActivity#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public SetPlaceActivity setPlaceActivity() throws IOException {
    // Initialized before return.
    SetPlaceActivity result = new SetPlaceActivity();
    initialize(result);
    return result;
  }

  /**
   * Request for setPlaceActivity, answered with CountriesBeenApiConfirmData. It sends placeId
   * together with previousValue and newValue.
   */
  public class SetPlaceActivity extends CountriesbeenapiRequest<CountriesBeenApiConfirmData> {

    private static final String REST_PATH = "setPlaceActivity";

    /**
     * Create a request for the method "countriesbeenapi.setPlaceActivity".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link SetPlaceActivity#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to
     * initialize this instance immediately after invoking the constructor. </p>
     */
    protected SetPlaceActivity() {
      // GET with null content, even though this call changes a value; all three numbers travel as
      // parameters.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, CountriesBeenApiConfirmData.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public SetPlaceActivity setAlt(String alt) {
      return (SetPlaceActivity) super.setAlt(alt);
    }

    @Override
    public SetPlaceActivity setFields(String fields) {
      return (SetPlaceActivity) super.setFields(fields);
    }

    @Override
    public SetPlaceActivity setKey(String key) {
      return (SetPlaceActivity) super.setKey(key);
    }

    @Override
    public SetPlaceActivity setOauthToken(String oauthToken) {
      return (SetPlaceActivity) super.setOauthToken(oauthToken);
    }

    @Override
    public SetPlaceActivity setPrettyPrint(Boolean prettyPrint) {
      return (SetPlaceActivity) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public SetPlaceActivity setQuotaUser(String quotaUser) {
      return (SetPlaceActivity) super.setQuotaUser(quotaUser);
    }

    @Override
    public SetPlaceActivity setUserIp(String userIp) {
      return (SetPlaceActivity) super.setUserIp(userIp);
    }

    /**
     * The client does not compare previousValue with newValue. Equal values, or either one left
     * null, reach the server unchanged.
     */
    @Key
    private Long newValue;

    @Key
    private Long placeId;

    @Key
    private Long previousValue;

    public Long getNewValue() {
      return newValue;
    }

    public SetPlaceActivity setNewValue(Long newValue) {
      this.newValue = newValue;
      return this;
    }

    public Long getPlaceId() {
      return placeId;
    }

    public SetPlaceActivity setPlaceId(Long placeId) {
      this.placeId = placeId;
      return this;
    }

    public Long getPreviousValue() {
      return previousValue;
    }

    public SetPlaceActivity setPreviousValue(Long previousValue) {
      this.previousValue = previousValue;
      return this;
    }

    @Override
    public SetPlaceActivity set(String parameterName, Object value) {
      return (SetPlaceActivity) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "countriesbeenapi.setSubUnitActivity".
   *
   * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
   * parameters, call the {@link SetSubUnitActivity#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public SetSubUnitActivity setSubUnitActivity() throws IOException {
    // Initialized before return.
    SetSubUnitActivity result = new SetSubUnitActivity();
    initialize(result);
    return result;
  }

  /**
   * Sub-unit counterpart of SetPlaceActivity. It addresses its target by the pair countryIdx and
   * subUnitIdx instead of a single placeId.
   */
  public class SetSubUnitActivity extends CountriesbeenapiRequest<CountriesBeenApiConfirmData> {

    private static final String REST_PATH = "setSubUnitActivity";

    /**
     * Create a request for the method "countriesbeenapi.setSubUnitActivity".
     *
     * This request holds the parameters needed by the the countriesbeenapi server.  After setting any optional
     * parameters, call the {@link SetSubUnitActivity#execute()} method to invoke the remote operation. <p>
     * {@link Countriesbeenapi#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must be called to
     * initialize this instance immediately after invoking the constructor. </p>
     */
    protected SetSubUnitActivity() {
      // GET with null content, answered with CountriesBeenApiConfirmData.
      super(Countriesbeenapi.this, "GET", REST_PATH, null, CountriesBeenApiConfirmData.class);
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public SetSubUnitActivity setAlt(String alt) {
      return (SetSubUnitActivity) super.setAlt(alt);
    }

    @Override
    public SetSubUnitActivity setFields(String fields) {
      return (SetSubUnitActivity) super.setFields(fields);
    }

    @Override
    public SetSubUnitActivity setKey(String key) {
      return (SetSubUnitActivity) super.setKey(key);
    }

    @Override
    public SetSubUnitActivity setOauthToken(String oauthToken) {
      return (SetSubUnitActivity) super.setOauthToken(oauthToken);
    }

    @Override
    public SetSubUnitActivity setPrettyPrint(Boolean prettyPrint) {
      return (SetSubUnitActivity) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public SetSubUnitActivity setQuotaUser(String quotaUser) {
      return (SetSubUnitActivity) super.setQuotaUser(quotaUser);
    }

    @Override
    public SetSubUnitActivity setUserIp(String userIp) {
      return (SetSubUnitActivity) super.setUserIp(userIp);
    }

    /**
     * Both indexes and both values are optional here; nothing checks them against each other.
     */
    @Key
    private Long countryIdx;

    @Key
    private Long newValue;

    @Key
    private Long previousValue;

    @Key
    private Long subUnitIdx;

    public Long getCountryIdx() {
      return countryIdx;
    }

    public SetSubUnitActivity setCountryIdx(Long countryIdx) {
      this.countryIdx = countryIdx;
      return this;
    }

    public Long getNewValue() {
      return newValue;
    }

    public SetSubUnitActivity setNewValue(Long newValue) {
      this.newValue = newValue;
      return this;
    }

    public Long getPreviousValue() {
      return previousValue;
    }

    public SetSubUnitActivity setPreviousValue(Long previousValue) {
      this.previousValue = previousValue;
      return this;
    }

    public Long getSubUnitIdx() {
      return subUnitIdx;
    }

    public SetSubUnitActivity setSubUnitIdx(Long subUnitIdx) {
      this.subUnitIdx = subUnitIdx;
      return this;
    }

    @Override
    public SetSubUnitActivity set(String parameterName, Object value) {
      return (SetSubUnitActivity) super.set(parameterName, value);
    }
  }

  /**
   * Builder for {@link Countriesbeenapi}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The defaults go in as two pieces, root URL then service path. DEFAULT_BASE_URL is their
      // plain concatenation with no separator added, which is why the root ends in a slash and the
      // service path does not begin with one. Replacements passed to setRootUrl or setServicePath
      // should keep that same split.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // Runs after the superclass constructor, so every fresh builder starts with
      // DEFAULT_BATCH_PATH. A later setBatchPath call on the builder is applied after this one.
      setBatchPath(DEFAULT_BATCH_PATH);
    }

    /** Builds a new instance of {@link Countriesbeenapi}. */
    @Override
    public Countriesbeenapi build() {
      // Each call creates a new client from this builder. The package-private constructor is
      // reached only here and through the public constructor.
      return new Countriesbeenapi(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // Same narrowing cast as the request setters, so builder calls can be chained without losing
      // the Builder type.
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setBatchPath(String batchPath) {
      return (Builder) super.setBatchPath(batchPath);
    }

    @Override
    public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      // This and the two setters below delegate unchanged. They only narrow the return type for
      // chaining.
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Set the {@link CountriesbeenapiRequestInitializer}.
     */
    public Builder setCountriesbeenapiRequestInitializer(
        CountriesbeenapiRequestInitializer countriesbeenapiRequestInitializer) {
      // Routes through the same superclass setter as setGoogleClientRequestInitializer, so
      // whichever of the two is called last is the one passed last. This typed form only limits
      // the argument to CountriesbeenapiRequestInitializer.
      return (Builder) super.setGoogleClientRequestInitializer(countriesbeenapiRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      // Accepts any GoogleClientRequestInitializer, not just CountriesbeenapiRequestInitializer, and stores it through the
      // same superclass setter.
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
