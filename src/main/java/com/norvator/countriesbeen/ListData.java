package com.norvator.countriesbeen;

import java.util.Comparator;

/**
 * A row of a country, sub unit or place list: the entry and its activity (101-104).
 */
public class ListData {

    public SearchData data;
    int activity;

    ListData(SearchData data, int activity) {
        this.data = data;
        this.activity = activity;
    }

    public String getName() {
        return data.getName();
    }

    public int getActivity() {
        return activity;
    }

    // By name, ignoring case.
    public static Comparator<ListData> getNameComparator() {
        return new Comparator<ListData>() {
            @Override
            public int compare(ListData a, ListData b) {
                return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
            }
        };
    }
}
