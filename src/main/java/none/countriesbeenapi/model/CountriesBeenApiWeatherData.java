package none.countriesbeenapi.model;

/**
 * Model definition for CountriesBeenApiWeatherData.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Countries Been API. For a detailed explanation see:
 * <a href="https://developers.google.com/api-client-library/java/google-http-java-client/json">https://developers.google.com/api-client-library/java/google-http-java-client/json</a>
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class CountriesBeenApiWeatherData extends com.google.api.client.json.GenericJson {

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<java.lang.Long> getMaxTemperatureData() {
    return maxTemperatureData;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<java.lang.Long> getMinTemperatureData() {
    return minTemperatureData;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<java.lang.Long> getPrecipProbData() {
    return precipProbData;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<java.lang.Double> getPrecipitationData() {
    return precipitationData;
  }

  /**
   * @param maxTemperatureData maxTemperatureData or {@code null} for none
   */
  public CountriesBeenApiWeatherData setMaxTemperatureData(java.util.List<java.lang.Long> maxTemperatureData) {
    // The list is stored by reference and not copied.
    this.maxTemperatureData = maxTemperatureData;
    return this;
  }

  /**
   * @param minTemperatureData minTemperatureData or {@code null} for none
   */
  public CountriesBeenApiWeatherData setMinTemperatureData(java.util.List<java.lang.Long> minTemperatureData) {
    this.minTemperatureData = minTemperatureData;
    return this;
  }

  /**
   * @param precipProbData precipProbData or {@code null} for none
   */
  public CountriesBeenApiWeatherData setPrecipProbData(java.util.List<java.lang.Long> precipProbData) {
    this.precipProbData = precipProbData;
    return this;
  }

  /**
   * @param precipitationData precipitationData or {@code null} for none
   */
  public CountriesBeenApiWeatherData setPrecipitationData(java.util.List<java.lang.Double> precipitationData) {
    this.precipitationData = precipitationData;
    return this;
  }

  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.util.List<java.lang.Long> maxTemperatureData;

  /**
   * Same element-wise string encoding as maxTemperatureData.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.util.List<java.lang.Long> minTemperatureData;

  /**
   * Each probability element is also a JSON string, e.g. 30 is sent as "30".
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.util.List<java.lang.Long> precipProbData;

  @com.google.api.client.util.Key
  private java.util.List<java.lang.Double> precipitationData;

  @Override
  public CountriesBeenApiWeatherData set(String fieldName, Object value) {
    return (CountriesBeenApiWeatherData) super.set(fieldName, value);
  }

  @Override
  public CountriesBeenApiWeatherData clone() {
    return (CountriesBeenApiWeatherData) super.clone();
  }

}
