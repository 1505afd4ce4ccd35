/*
 * Lists the places of one country or sub-unit as rows with their stored activity, and turns a
 * row's activity choice into a stored PlaceActivityData. setSubUnitIdx or saved state sets the
 * indices. Creating the view and any index change start a popular-places fetch. The rows are
 * rebuilt from PlacesDataHolder and PlacesActivityList whenever either one notifies while the
 * fragment is resumed. A null list view marks that no view exists, and every refresh checks it.
 */
package com.norvator.countriesbeen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Page of the info screen listing the known places of a country or sub-unit, most popular first,
 * with their been/lived/want boxes. Popular places of the region are fetched once per process.
 */
public class PlaceListFragment extends Fragment implements CountryView.CountryViewListener, Observer {
    static final String TAG = "PB-PlaceListFragment";
    private static String ANALYTICS_CATEGORY = "PlaceListFragment";
    private static final String COUNTRY_IDX = "country_idx";
    private static final String SUB_UNIT_IDX = "sub_unit_idx";
    private static final int MAX_PLACES = 50;

    private int countryIdx = -1;
    private int subUnitIdx = -1;
    private ListView placeListView = null;
    private CountriesViewAdapter adapter = null;

    /**
     * May come before the view exists; the view then uses the indices when it is made.
     */
    public void setSubUnitIdx(int countryIdx, int subUnitIdx) {
        // Only a real change of region starts a new fetch; the rows are rebuilt either way, so a
        // repeated call just refreshes the activities.
        boolean changed = countryIdx != this.countryIdx || subUnitIdx != this.subUnitIdx;
        this.countryIdx = countryIdx;
        this.subUnitIdx = subUnitIdx;
        if (placeListView != null) {
            if (changed) {
                fetchPlaces();
            }
            updateList();
        }
    }

    /**
     * Sub-unit 0 is the whole country, so it matches the places of any sub-unit.
     */
    private int subUnitFilter() {
        // Also -1 while no sub-unit is set: index 3 filters to sub-unit 3, while index 0 or -1
        // covers the whole country.
        return subUnitIdx > 0 ? subUnitIdx : -1;
    }

    private void fetchPlaces() {
        // Nothing is fetched until a country index is set.
        if (countryIdx >= 0) {
            PlacesDataHolder.getInstance().fetchPopularPlacesOfSubUnit(countryIdx, subUnitFilter(), MAX_PLACES);
        }
    }

    private void updateList() {
        if (placeListView == null || countryIdx < 0) {
            return;
        }
        List<ListData> rows = new ArrayList<>();
        for (PlaceSearchData place : PlacesDataHolder.getInstance().getRecommendedPlaces(countryIdx, subUnitFilter(), MAX_PLACES, true)) {
            ActivityData activity = PlacesActivityList.getInstance().getPlaceActivity(place.placeID);
            // Places with no stored activity get the value 104.
            rows.add(new ListData(place, activity != null ? activity.getActivity() : 104));
        }
        adapter.setData(rows, null);
    }

    private void publishScreenViewEvent() {
        // Called from both onResume and setUserVisibleHint, so the screen is counted once both
        // conditions hold, whichever comes last.
        if (getUserVisibleHint() && isResumed()) {
            PlacesBeenApp.getInstance().sendScreenView(ANALYTICS_CATEGORY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored indices can still be replaced by a later setSubUnitIdx.
        if (savedInstanceState != null) {
            countryIdx = savedInstanceState.getInt(COUNTRY_IDX, -1);
            subUnitIdx = savedInstanceState.getInt(SUB_UNIT_IDX, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_place_list, container, false);
        placeListView = (ListView) v.findViewById(R.id.place_list);
        placeListView.setEmptyView(v.findViewById(R.id.place_list_empty));
        adapter = new CountriesViewAdapter(getContext());
        adapter.setListener(this);
        placeListView.setAdapter(adapter);
        // Rows come from what the holder already has; results that arrive later reach the list
        // through update once the fragment is resumed.
        fetchPlaces();
        updateList();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the reference stops setSubUnitIdx and updateList from touching a destroyed
        // view.
        placeListView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        publishScreenViewEvent();
        // Observers live only between onResume and onPause; the refresh below catches changes made
        // while paused.
        PlacesDataHolder.getInstance().addObserver(this);
        PlacesActivityList.getInstance().addObserver(this);
        updateList();
    }

    @Override
    public void onPause() {
        super.onPause();
        PlacesDataHolder.getInstance().deleteObserver(this);
        PlacesActivityList.getInstance().deleteObserver(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(COUNTRY_IDX, countryIdx);
        outState.putInt(SUB_UNIT_IDX, subUnitIdx);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        publishScreenViewEvent();
    }

    /**
     * Places are stored under their country and sub-unit, as on the map.
     */
    @Override
    public void onActivitySelection(SearchData searchData, int activityID) {
        if (!(searchData instanceof PlaceSearchData)) {
            return;
        }
        PlaceSearchData place = (PlaceSearchData) searchData;
        // A country with no loaded sub-units stores its places under 0; an out-of-range sub-unit
        // yields -1.
        int subUnitIndex = PlaceActivityData.getSubUnitIndex(place.getCountryIdx(), place.getSubUnitIdx());
        // Such a place cannot be stored under any region, so it is logged and skipped.
        if (place.getCountryIdx() == -1 || subUnitIndex == -1) {
            RLLogger.e(TAG, "Place is not in any subUnit?!");
            return;
        }
        PlacesActivityList.getInstance().updatePlaceActivity(new PlaceActivityData(activityID, place.getCountryIdx(), subUnitIndex, place.placeID));
        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Place Activity " + activityID, place.name);
    }

    @Override
    public void update(Observable observable, Object o) {
        updateList();
    }
}
