/*
 * Place info on top of BaseInfoData: its default values link encyclopedia, travel guide and image
 * pages named after the place, and it turns back into a search entry for that same place.
 */
package com.norvator.countriesbeen;

/**
 * Info of a place, the place counterpart of SubUnitInfoData.
 */
public class PlaceInfoData extends BaseInfoData {

    PlaceInfoData() {
    }

    PlaceInfoData(PlaceInfoData data) {
        super(data);
    }

    @Override
    public void setDefaultValues() {
        setOnlineData(
                "",
                "",
                "http://en.wikipedia.org/wiki/" + placeName,
                "https://en.wikivoyage.org/wiki/" + placeName,
                ImagesActivity.getURL(placeName, subUnitName, countryName),
                ""
        );
        weatherAvail = false;
    }

    @Override
    public SearchData getSearchData() {
        // Coordinates and popularity are not kept here, so the search entry gets zeros for them.
        return new PlaceSearchData(placeId, placeName, countryIdx, countryName, subUnitIdx, subUnitName, 0.0, 0.0, 0L, -1);
    }
}
