package none.countriesbeenapi.model;

/**
 * Model definition for CountriesBeenApiPlacesUpdateData.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Countries Been API. For a detailed explanation see:
 * <a href="https://developers.google.com/api-client-library/java/google-http-java-client/json">https://developers.google.com/api-client-library/java/google-http-java-client/json</a>
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class CountriesBeenApiPlacesUpdateData extends com.google.api.client.json.GenericJson {

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getPlaceID() {
    return placeID;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getPopularity() {
    return popularity;
  }

  /**
   * @param placeID placeID or {@code null} for none
   */
  public CountriesBeenApiPlacesUpdateData setPlaceID(java.lang.Long placeID) {
    this.placeID = placeID;
    return this;
  }

  /**
   * @param popularity popularity or {@code null} for none
   */
  public CountriesBeenApiPlacesUpdateData setPopularity(java.lang.Long popularity) {
    this.popularity = popularity;
    return this;
  }

  /**
   * Both fields here use string encoding: a popularity of 1500 is sent as "1500", not as the
   * number 1500.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long placeID;

  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long popularity;

  @Override
  public CountriesBeenApiPlacesUpdateData set(String fieldName, Object value) {
    return (CountriesBeenApiPlacesUpdateData) super.set(fieldName, value);
  }

  @Override
  public CountriesBeenApiPlacesUpdateData clone() {
    return (CountriesBeenApiPlacesUpdateData) super.clone();
  }

}
