package com.norvator.countriesbeen;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A search or list entry: kind 11101 sub unit (SubUnitSearchData), 11102 place (PlaceSearchData),
 * 11103 the "missing place" entry that opens SuggestionActivity (plain SearchData).
 */
public class SearchData implements Serializable {

    int kind;
    String name;
    String normalizedName;
    int countryIdx;
    int subUnitIdx;
    long popularity;

    SearchData(int kind, String name, int countryIdx, int subUnitIdx, long popularity) {
        this.kind = kind;
        this.name = name;
        this.normalizedName = name == null ? "" : Utils.normalizeString(name);
        this.countryIdx = countryIdx;
        this.subUnitIdx = subUnitIdx;
        this.popularity = popularity;
    }

    public String getName() {
        return name;
    }

    public int getCountryIdx() {
        return countryIdx;
    }

    public int getSubUnitIdx() {
        return subUnitIdx;
    }

    public boolean equals(SearchData sd) {
        return sd != null && sd.kind == kind && sd.countryIdx == countryIdx && sd.subUnitIdx == subUnitIdx;
    }

    public String toDebugString() {
        return "kind: " + kind + " name: " + name + " countryIdx: " + countryIdx + " subUnitIdx: " + subUnitIdx;
    }

    @Override
    public String toString() {
        return name;
    }

    // The map calls this for each place it draws; no use time is kept.
    public void setUsed() {
    }

    // Most popular first.
    public static Comparator<SearchData> getPopularityComparator() {
        return new Comparator<SearchData>() {
            @Override
            public int compare(SearchData a, SearchData b) {
                return Long.compare(b.popularity, a.popularity);
            }
        };
    }
}
