package none.countriesbeenapi.model;

/**
 * Model definition for PlacesSearchDataPlacesSearchData.
 **/
@SuppressWarnings("javadoc")
public final class PlacesSearchDataPlacesSearchData extends com.google.api.client.json.GenericJson {

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getCountryIdx() {
    return countryIdx;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getCountryName() {
    return countryName;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<java.lang.String> getKind() {
    return kind;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getLatitude() {
    return latitude;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Double getLongitude() {
    return longitude;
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
  public java.lang.String getPlaceName() {
    return placeName;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getPopularity() {
    return popularity;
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
  public java.lang.String getSubUnitName() {
    return subUnitName;
  }

  /**
   * @param countryIdx countryIdx or {@code null} for none
   */
  public PlacesSearchDataPlacesSearchData setCountryIdx(java.lang.Long countryIdx) {
    this.countryIdx = countryIdx;
    return this;
  }

  /**
   * @param countryName countryName or {@code null} for none
   */
  public PlacesSearchDataPlacesSearchData setCountryName(java.lang.String countryName) {
    this.countryName = countryName;
    return this;
  }

  /**
   * @param kind kind or {@code null} for none
   */
  public PlacesSearchDataPlacesSearchData setKind(java.util.List<java.lang.String> kind) {
    this.kind = kind;
    return this;
  }

  /**
   * @param latitude latitude or {@code null} for none
   */
  public PlacesSearchDataPlacesSearchData setLatitude(java.lang.Double latitude) {
    this.latitude = latitude;
    return this;
  }

  /**
   * @param longitude longitude or {@code null} for none
   */
  public PlacesSearchDataPlacesSearchData setLongitude(java.lang.Double longitude) {
    this.longitude = longitude;
    return this;
  }

  /**
   * @param placeID placeID or {@code null} for none
   */
  public PlacesSearchDataPlacesSearchData setPlaceID(java.lang.Long placeID) {
    this.placeID = placeID;
    return this;
  }

  /**
   * @param placeName placeName or {@code null} for none
   */
  public PlacesSearchDataPlacesSearchData setPlaceName(java.lang.String placeName) {
    this.placeName = placeName;
    return this;
  }

  /**
   * @param popularity popularity or {@code null} for none
   */
  public PlacesSearchDataPlacesSearchData setPopularity(java.lang.Long popularity) {
    this.popularity = popularity;
    return this;
  }

  /**
   * @param subUnitIdx subUnitIdx or {@code null} for none
   */
  public PlacesSearchDataPlacesSearchData setSubUnitIdx(java.lang.Long subUnitIdx) {
    this.subUnitIdx = subUnitIdx;
    return this;
  }

  /**
   * @param subUnitName subUnitName or {@code null} for none
   */
  public PlacesSearchDataPlacesSearchData setSubUnitName(java.lang.String subUnitName) {
    this.subUnitName = subUnitName;
    return this;
  }

  /**
   * Carried as a JSON string, so 7 is sent as "7".
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long countryIdx;

  @com.google.api.client.util.Key
  private java.lang.String countryName;

  /**
   * A list of plain JSON strings. Null when absent, which is distinct from an empty list.
   */
  @com.google.api.client.util.Key
  private java.util.List<java.lang.String> kind;

  /**
   * Latitude and longitude are plain JSON numbers with no string encoding, e.g. 48.85.
   */
  @com.google.api.client.util.Key
  private java.lang.Double latitude;

  @com.google.api.client.util.Key
  private java.lang.Double longitude;

  /**
   * placeID, popularity and subUnitIdx all use string encoding, e.g. a popularity of 1500 is sent
   * as "1500".
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long placeID;

  @com.google.api.client.util.Key
  private java.lang.String placeName;

  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long popularity;

  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private java.lang.Long subUnitIdx;

  @com.google.api.client.util.Key
  private java.lang.String subUnitName;

  /**
   * Returns this type so callers need no cast. A name that matches no field is kept in the generic
   * map.
   */
  @Override
  public PlacesSearchDataPlacesSearchData set(String fieldName, Object value) {
    return (PlacesSearchDataPlacesSearchData) super.set(fieldName, value);
  }

  @Override
  public PlacesSearchDataPlacesSearchData clone() {
    return (PlacesSearchDataPlacesSearchData) super.clone();
  }

}
