package com.norvator.countriesbeen;

/**
 * Activity of one place, stored under its country and sub unit. firebaseId, the key of its Firebase child, is not
 * public, so Firebase does not store it as a property.
 */
public class PlaceActivityData extends ActivityData {

    private long placeId = -1;

    String firebaseId = null;

    public PlaceActivityData() {
    }

    PlaceActivityData(int activity, int countryIndex, int subUnitIndex, long placeId) {
        super(activity, countryIndex, subUnitIndex);
        this.placeId = placeId;
    }

    /**
     * The sub unit index a place is stored under: 0 while the country has no sub units loaded, otherwise the given
     * sub unit. -1 for an unknown country, or for a sub unit outside 1..n when the country has sub units.
     */
    static int getSubUnitIndex(int countryIdx, int subUnitIdx) {
        Country[] countries = PlacesBeenApp.getInstance().getCountries();
        if (countryIdx < 0 || countryIdx >= countries.length || countries[countryIdx] == null) {
            return -1;
        }
        int nrSubUnits = countries[countryIdx].getNrSubUnits();
        if (nrSubUnits <= 1) {
            return 0;
        }
        return (subUnitIdx > 0 && subUnitIdx < nrSubUnits) ? subUnitIdx : -1;
    }

    public long getPlaceId() {
        return placeId;
    }

    public void setPlaceId(long placeId) {
        this.placeId = placeId;
    }

    @Override
    public String toString() {
        return "placeId: " + placeId + " activity: " + getActivity() + " countryIndex: " + getCountryIndex()
                + " subUnitIndex: " + getSubUnitIndex() + " firebaseId: " + firebaseId;
    }
}
