/*
 * Holds one place result: its ID, country and subunit names, coordinates and a location level that
 * lets it look up its grid cell lazily.
 */
package com.norvator.countriesbeen;

class PlaceSearchData extends SearchData {
    static final String TAG = "PB-PlaceSearchData";

    String kind;
    Long placeID;
    String countryName;
    String subUnitName;
    double longitude;
    double latitude;

    /**
     * -1 means no level is known, and then getCellIdx returns -1.
     */
    int locationLevel = -1;

    private long cellIdx = -1;           // cached cell index, computed on first use

    PlaceSearchData(Long placeID, String placeName, int countryIdx, String countryName, int subUnitIdx, String subUnitName, double lon, double lat, long numSearches, int locationLevel) {
        super(11102, placeName, countryIdx, subUnitIdx, numSearches);
        this.placeID = placeID;
        this.countryName = countryName;
        this.subUnitName = subUnitName;
        this.longitude = lon;
        this.latitude = lat;
        this.locationLevel = locationLevel;
    }

    @Override
    public boolean equals(SearchData sd) {
        // Equality rests on placeID alone, so two entries with different names or coordinates but
        // the same ID count as equal; a null argument fails the instanceof test and gives false.
        if (sd instanceof PlaceSearchData && ((PlaceSearchData)sd).placeID.equals(this.placeID)) {
            return true;
        } else {
            return false;
        }
    }

    public long getCellIdx() {
        if (cellIdx == -1) {
            if (locationLevel != -1) {
                // Coordinates go to LocationQueryGrid as longitude then latitude, narrowed to
                // float.
                cellIdx = LocationQueryGrid.getCellIdx(locationLevel, (float)longitude, (float)latitude);
            }
        }
        return cellIdx;
    }

    @Override
    public String toDebugString() {
        return "kind: " + kind + "placeName: " + name + " placeID: " + placeID + "  countryIdx: "+ countryIdx + " countryName: " + countryName + " subUnitIdx: " + subUnitIdx + " subUnitName: " + subUnitName + " longitude: " + longitude + " latitude: " + latitude;
    }

    @Override
    public String toString() {
        String displayText = name;
        // Only a positive subUnitIdx adds the subunit, giving "Name, Sub, Country" rather than
        // "Name, Country".
        if (subUnitIdx > 0)
            displayText += ", " + subUnitName;
        displayText += ", " + countryName;
        return displayText;
    }

    PlaceSearchData(PlaceSearchData other) {
        // The cached cell index is not copied, so the copy computes its own on first use.
        super(11102, other.name, other.countryIdx, other.subUnitIdx, other.popularity);
        this.placeID = other.placeID;
        this.countryName = other.countryName;
        this.subUnitName = other.subUnitName;
        this.longitude = other.longitude;
        this.latitude = other.latitude;
        this.locationLevel = other.locationLevel;
    }
}
