package com.norvator.countriesbeen;

/**
 * Activity of one country (sub unit index 0) or sub unit: the record CountriesVisitedList stores in its file and in
 * Firebase.
 */
public class SubUnitActivityData extends ActivityData {

    public SubUnitActivityData() {
    }

    SubUnitActivityData(int countryIndex, int subUnitIndex, int activity) {
        super(activity, countryIndex, subUnitIndex);
    }
}
