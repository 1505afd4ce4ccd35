package none.countriesbeenapi.model;

/**
 * Model definition for PlacesSearchDataPlaceSearchDataCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Countries Been API. For a detailed explanation see:
 * <a href="https://developers.google.com/api-client-library/java/google-http-java-client/json">https://developers.google.com/api-client-library/java/google-http-java-client/json</a>
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class PlacesSearchDataPlaceSearchDataCollection extends com.google.api.client.json.GenericJson {

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<PlacesSearchDataPlacesSearchData> getPlaces() {
    return places;
  }

  /**
   * @param places places or {@code null} for none
   */
  public PlacesSearchDataPlaceSearchDataCollection setPlaces(java.util.List<PlacesSearchDataPlacesSearchData> places) {
    // The list is stored by reference, so later changes to the caller's list show up here.
    this.places = places;
    return this;
  }

  /**
   * Each array entry is parsed into PlacesSearchDataPlacesSearchData, based on the generic element
   * type. Null when the key is absent.
   */
  @com.google.api.client.util.Key
  private java.util.List<PlacesSearchDataPlacesSearchData> places;

  /**
   * Returns this type so callers need no cast.
   */
  @Override
  public PlacesSearchDataPlaceSearchDataCollection set(String fieldName, Object value) {
    return (PlacesSearchDataPlaceSearchDataCollection) super.set(fieldName, value);
  }

  @Override
  public PlacesSearchDataPlaceSearchDataCollection clone() {
    return (PlacesSearchDataPlaceSearchDataCollection) super.clone();
  }

  static {
    // reference the list element type so the class stays referenced
    com.google.api.client.util.Data.nullOf(PlacesSearchDataPlacesSearchData.class);
  }

}
