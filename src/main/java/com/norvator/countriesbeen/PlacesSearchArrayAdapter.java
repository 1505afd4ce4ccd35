package com.norvator.countriesbeen;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search list of the map: the given sub units and cached places whose name holds the typed text,
 * those starting with it first. With online set, the server's name search adds places not in the
 * list, and a last entry (kind 11103) offers to suggest a missing place.
 */
public class PlacesSearchArrayAdapter extends ArrayAdapter<SearchData> {
    private static String ANALYTICS_CATEGORY = "PlacesSearchArrayAdapter";
    private static final String SEARCH_MODE = "city";
    private static final int MAX_LOCAL_RESULTS = 50;

    private final List<SearchData> allData = new ArrayList<>();
    private final int countryIdx;
    private final int subUnitIdx;
    private final boolean online;
    private final Filter filter = new SearchFilter();

    /**
     * countryIdx and subUnitIdx restrict the search to one country or sub unit, -1 means anywhere.
     * data may be null while the search list is not prepared yet.
     */
    public PlacesSearchArrayAdapter(Context context, int resource, List<SearchData> data, int countryIdx, int subUnitIdx, boolean online) {
        super(context, resource, new ArrayList<SearchData>());
        if (data != null) allData.addAll(data);
        this.countryIdx = countryIdx;
        this.subUnitIdx = subUnitIdx;
        this.online = online;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private static String normalize(CharSequence s) {
        return Utils.normalizeString(s.toString()).toLowerCase(Locale.ROOT).trim();
    }

    private boolean inArea(SearchData data) {
        return (countryIdx < 0 || data.getCountryIdx() == countryIdx) && (subUnitIdx < 0 || data.getSubUnitIdx() == subUnitIdx);
    }

    private class SearchFilter extends Filter {
        // Runs on the filter's worker thread, so the blocking server search is allowed here.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<SearchData> found = new ArrayList<>();
            if (constraint != null && normalize(constraint).length() > 0) {
                String query = normalize(constraint);
                List<SearchData> contains = new ArrayList<>();
                for (SearchData data : allData) {
                    if (data == null || data.getName() == null || !inArea(data)) continue;
                    String name = normalize(data.getName());
                    if (name.startsWith(query)) found.add(data);
                    else if (name.contains(query)) contains.add(data);
                }
                found.addAll(contains);
                if (found.size() > MAX_LOCAL_RESULTS) found = new ArrayList<>(found.subList(0, MAX_LOCAL_RESULTS));

                if (online) {
                    if (Utils.deviceConnected(getContext())) {
                        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_PLACE_BY_NAME, constraint.toString());
                        for (PlaceSearchData place : ApiHelper.getInstance().getSearchData(constraint.toString(), countryIdx, subUnitIdx, SEARCH_MODE)) {
                            boolean known = false;
                            for (SearchData data : found) known |= place.equals(data);
                            if (!known) found.add(place);
                        }
                    }
                    found.add(new SearchData(11103, getContext().getString(R.string.search_missing_text), -1, -1, 0) {
                        @Override
                        public String toString() {
                            return name;
                        }
                    });
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            setNotifyOnChange(false);
            clear();
            addAll((List<SearchData>) results.values);
            notifyDataSetChanged();
        }
    }
}
