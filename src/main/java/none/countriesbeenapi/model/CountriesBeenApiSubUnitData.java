package none.countriesbeenapi.model;

/**
 * Model definition for CountriesBeenApiSubUnitData.
 **/
@SuppressWarnings("javadoc")
public final class CountriesBeenApiSubUnitData extends com.google.api.client.json.GenericJson {

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getCapital() {
    return capital;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getCapitalID() {
    return capitalID;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getCapitalTimeZone() {
    return capitalTimeZone;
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
  public java.lang.String getSubUnitFlagURL() {
    return subUnitFlagURL;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getSubUnitImageURL() {
    return subUnitImageURL;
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
   * @param capital capital or {@code null} for none
   */
  public CountriesBeenApiSubUnitData setCapital(java.lang.String capital) {
    this.capital = capital;
    return this;
  }

  /**
   * @param capitalID capitalID or {@code null} for none
   */
  public CountriesBeenApiSubUnitData setCapitalID(java.lang.Long capitalID) {
    this.capitalID = capitalID;
    return this;
  }

  /**
   * @param capitalTimeZone capitalTimeZone or {@code null} for none
   */
  public CountriesBeenApiSubUnitData setCapitalTimeZone(java.lang.String capitalTimeZone) {
    this.capitalTimeZone = capitalTimeZone;
    return this;
  }

  /**
   * @param hasWeather hasWeather or {@code null} for none
   */
  public CountriesBeenApiSubUnitData setHasWeather(java.lang.Boolean hasWeather) {
    this.hasWeather = hasWeather;
    return this;
  }

  /**
   * @param subUnitFlagURL subUnitFlagURL or {@code null} for none
   */
  public CountriesBeenApiSubUnitData setSubUnitFlagURL(java.lang.String subUnitFlagURL) {
    this.subUnitFlagURL = subUnitFlagURL;
    return this;
  }

  /**
   * @param subUnitImageURL subUnitImageURL or {@code null} for none
   */
  public CountriesBeenApiSubUnitData setSubUnitImageURL(java.lang.String subUnitImageURL) {
    this.subUnitImageURL = subUnitImageURL;
    return this;
  }

  /**
   * @param weatherData weatherData or {@code null} for none
   */
  public CountriesBeenApiSubUnitData setWeatherData(CountriesBeenApiWeatherData weatherData) {
    // Stores the given object itself, so later changes to it are visible here.
    this.weatherData = weatherData;
    return this;
  }

  /**
   * @param wikipediaURL wikipediaURL or {@code null} for none
   */
  public CountriesBeenApiSubUnitData setWikipediaURL(java.lang.String wikipediaURL) {
    this.wikipediaURL = wikipediaURL;
    return this;
  }

  /**
   * @param wikivoyageURL wikivoyageURL or {@code null} for none
   */
  public CountriesBeenApiSubUnitData setWikivoyageURL(java.lang.String wikivoyageURL) {
    this.wikivoyageURL = wikivoyageURL;
    return this;
  }

  /**
   * JSON keys match the field names exactly, so renaming any of these fields changes the wire
   * format.
   */
  @com.google.api.client.util.Key
  private java.lang.String capital;

  /**
   * capitalID is carried as a JSON string, e.g. 987 is sent as "987". It is the only numeric field
   * in this class.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long capitalID;

  @com.google.api.client.util.Key
  private java.lang.String capitalTimeZone;

  /**
   * Boxed Boolean with three states: true, false, or null when the key is absent.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean hasWeather;

  @com.google.api.client.util.Key
  private java.lang.String subUnitFlagURL;

  @com.google.api.client.util.Key
  private java.lang.String subUnitImageURL;

  /**
   * Parsed into the nested weather model. Null when the key is missing, independent of hasWeather.
   */
  @com.google.api.client.util.Key
  private CountriesBeenApiWeatherData weatherData;

  @com.google.api.client.util.Key
  private java.lang.String wikipediaURL;

  @com.google.api.client.util.Key
  private java.lang.String wikivoyageURL;

  /**
   * Returns this type so callers need no cast. Unknown names go into the generic map.
   */
  @Override
  public CountriesBeenApiSubUnitData set(String fieldName, Object value) {
    return (CountriesBeenApiSubUnitData) super.set(fieldName, value);
  }

  @Override
  public CountriesBeenApiSubUnitData clone() {
    return (CountriesBeenApiSubUnitData) super.clone();
  }

}
