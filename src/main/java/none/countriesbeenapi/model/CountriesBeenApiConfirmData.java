package none.countriesbeenapi.model;

/**
 * Model definition for CountriesBeenApiConfirmData.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Countries Been API. For a detailed explanation see:
 * <a href="https://developers.google.com/api-client-library/java/google-http-java-client/json">https://developers.google.com/api-client-library/java/google-http-java-client/json</a>
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class CountriesBeenApiConfirmData extends com.google.api.client.json.GenericJson {

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getAdded() {
    return added;
  }

  /**
   * @param added added or {@code null} for none
   */
  public CountriesBeenApiConfirmData setAdded(java.lang.Boolean added) {
    this.added = added;
    return this;
  }

  /**
   * Serialized under the JSON key "added", which matches the field name, so renaming the field
   * changes the wire format. A null value is left out of the JSON entirely.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean added;

  @Override
  public CountriesBeenApiConfirmData set(String fieldName, Object value) {
    return (CountriesBeenApiConfirmData) super.set(fieldName, value);
  }

  @Override
  public CountriesBeenApiConfirmData clone() {
    return (CountriesBeenApiConfirmData) super.clone();
  }

}
