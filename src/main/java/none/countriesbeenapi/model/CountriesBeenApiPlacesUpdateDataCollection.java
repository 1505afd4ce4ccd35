package none.countriesbeenapi.model;

/**
 * Model definition for CountriesBeenApiPlacesUpdateDataCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Countries Been API. For a detailed explanation see:
 * <a href="https://developers.google.com/api-client-library/java/google-http-java-client/json">https://developers.google.com/api-client-library/java/google-http-java-client/json</a>
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class CountriesBeenApiPlacesUpdateDataCollection extends com.google.api.client.json.GenericJson {

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<CountriesBeenApiPlacesUpdateData> getUpdatedPlaces() {
    return updatedPlaces;
  }

  /**
   * @param updatedPlaces updatedPlaces or {@code null} for none
   */
  public CountriesBeenApiPlacesUpdateDataCollection setUpdatedPlaces(java.util.List<CountriesBeenApiPlacesUpdateData> updatedPlaces) {
    // The list is stored by reference, so later changes to the caller's list show up in this
    // object.
    this.updatedPlaces = updatedPlaces;
    return this;
  }

  /**
   * The element type comes from the generic parameter, so each array entry is parsed as
   * CountriesBeenApiPlacesUpdateData. Null when the key is absent.
   */
  @com.google.api.client.util.Key
  private java.util.List<CountriesBeenApiPlacesUpdateData> updatedPlaces;

  /**
   * Returns this type so callers need no cast.
   */
  @Override
  public CountriesBeenApiPlacesUpdateDataCollection set(String fieldName, Object value) {
    return (CountriesBeenApiPlacesUpdateDataCollection) super.set(fieldName, value);
  }

  @Override
  public CountriesBeenApiPlacesUpdateDataCollection clone() {
    return (CountriesBeenApiPlacesUpdateDataCollection) super.clone();
  }

  static {
    // reference the list element type so the class stays referenced
    com.google.api.client.util.Data.nullOf(CountriesBeenApiPlacesUpdateData.class);
  }

}
