package none.countriesbeenapi.model;

/**
 * Model definition for CountriesBeenApiPlaceData.
 **/
@SuppressWarnings("javadoc")
public final class CountriesBeenApiPlaceData extends com.google.api.client.json.GenericJson {

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getCountryIdx() {
    return countryIdx;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getHasWeather() {
    return hasWeather;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getIconURL() {
    return iconURL;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getImageURL() {
    return imageURL;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getName() {
    return name;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getPlaceID() {
    return placeID;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getSubUnitIdx() {
    return subUnitIdx;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getTimeZone() {
    return timeZone;
  }

  /**
   * @return value or {@code null} for none
   */
  public CountriesBeenApiWeatherData getWeatherData() {
    return weatherData;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getWikipediaURL() {
    return wikipediaURL;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getWikivoyageURL() {
    return wikivoyageURL;
  }

  /**
   * @param countryIdx countryIdx or {@code null} for none
   */
  public CountriesBeenApiPlaceData setCountryIdx(java.lang.Long countryIdx) {
    this.countryIdx = countryIdx;
    // Every setter returns this, so several fields can be set in one chained expression.
    return this;
  }

  /**
   * @param hasWeather hasWeather or {@code null} for none
   */
  public CountriesBeenApiPlaceData setHasWeather(java.lang.Boolean hasWeather) {
    this.hasWeather = hasWeather;
    return this;
  }

  /**
   * @param iconURL iconURL or {@code null} for none
   */
  public CountriesBeenApiPlaceData setIconURL(java.lang.String iconURL) {
    this.iconURL = iconURL;
    return this;
  }

  /**
   * @param imageURL imageURL or {@code null} for none
   */
  public CountriesBeenApiPlaceData setImageURL(java.lang.String imageURL) {
    this.imageURL = imageURL;
    return this;
  }

  /**
   * @param name name or {@code null} for none
   */
  public CountriesBeenApiPlaceData setName(java.lang.String name) {
    this.name = name;
    return this;
  }

  /**
   * @param placeID placeID or {@code null} for none
   */
  public CountriesBeenApiPlaceData setPlaceID(java.lang.Long placeID) {
    this.placeID = placeID;
    return this;
  }

  /**
   * @param subUnitIdx subUnitIdx or {@code null} for none
   */
  public CountriesBeenApiPlaceData setSubUnitIdx(java.lang.Long subUnitIdx) {
    this.subUnitIdx = subUnitIdx;
    return this;
  }

  /**
   * @param timeZone timeZone or {@code null} for none
   */
  public CountriesBeenApiPlaceData setTimeZone(java.lang.String timeZone) {
    this.timeZone = timeZone;
    return this;
  }

  /**
   * @param weatherData weatherData or {@code null} for none
   */
  public CountriesBeenApiPlaceData setWeatherData(CountriesBeenApiWeatherData weatherData) {
    this.weatherData = weatherData;
    return this;
  }

  /**
   * @param wikipediaURL wikipediaURL or {@code null} for none
   */
  public CountriesBeenApiPlaceData setWikipediaURL(java.lang.String wikipediaURL) {
    this.wikipediaURL = wikipediaURL;
    return this;
  }

  /**
   * @param wikivoyageURL wikivoyageURL or {@code null} for none
   */
  public CountriesBeenApiPlaceData setWikivoyageURL(java.lang.String wikivoyageURL) {
    this.wikivoyageURL = wikivoyageURL;
    return this;
  }

  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long countryIdx;

  /**
   * Boxed Boolean with three states: true, false, or null when the key is absent.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean hasWeather;

  @com.google.api.client.util.Key
  private java.lang.String iconURL;

  @com.google.api.client.util.Key
  private java.lang.String imageURL;

  @com.google.api.client.util.Key
  private java.lang.String name;

  /**
   * Uses the same string encoding as countryIdx, so a placeID of 1234567 is sent as "1234567".
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long placeID;

  /**
   * Also carried as a JSON string. The three ID fields must keep this annotation together, or the
   * encodings will differ between them.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long subUnitIdx;

  @com.google.api.client.util.Key
  private java.lang.String timeZone;

  /**
   * Parsed into its own model type. Null when the response has no weatherData key.
   */
  @com.google.api.client.util.Key
  private CountriesBeenApiWeatherData weatherData;

  @com.google.api.client.util.Key
  private java.lang.String wikipediaURL;

  @com.google.api.client.util.Key
  private java.lang.String wikivoyageURL;

  /**
   * Returns this type so callers need no cast. A name that matches no field goes into the generic
   * map.
   */
  @Override
  public CountriesBeenApiPlaceData set(String fieldName, Object value) {
    return (CountriesBeenApiPlaceData) super.set(fieldName, value);
  }

  /**
   * Narrows the return type of GenericJson.clone so callers need no cast.
   */
  @Override
  public CountriesBeenApiPlaceData clone() {
    return (CountriesBeenApiPlaceData) super.clone();
  }

}
