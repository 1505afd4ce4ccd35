package com.norvator.countriesbeen;

import java.io.Serializable;

/**
 * Activity of one country, sub unit or place: 101 been, 102 lived, 103 want, 104 none. Public bean accessors, so
 * Firebase stores the subclasses with the names activity, countryIndex and subUnitIndex.
 */
public abstract class ActivityData implements Serializable {

    private int activity = 104;
    private int countryIndex = -1;
    private int subUnitIndex = -1;

    public ActivityData() {
    }

    ActivityData(int activity, int countryIndex, int subUnitIndex) {
        this.activity = activity;
        this.countryIndex = countryIndex;
        this.subUnitIndex = subUnitIndex;
    }

    /**
     * Lived (102) wins, then been (101), then want (103), else none (104). Example: 103 and 101 give 101.
     */
    static int getDominantActivity(int a, int b) {
        return rank(a) <= rank(b) ? a : b;
    }

    private static int rank(int activity) {
        switch (activity) {
            case 102: return 0;
            case 101: return 1;
            case 103: return 2;
            default: return 3;
        }
    }

    public int getActivity() {
        return activity;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public int getCountryIndex() {
        return countryIndex;
    }

    public void setCountryIndex(int countryIndex) {
        this.countryIndex = countryIndex;
    }

    public int getSubUnitIndex() {
        return subUnitIndex;
    }

    public void setSubUnitIndex(int subUnitIndex) {
        this.subUnitIndex = subUnitIndex;
    }
}
