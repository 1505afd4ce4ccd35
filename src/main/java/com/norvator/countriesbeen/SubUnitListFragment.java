/*
 * Lists the sub-units of the country given in the arguments under COUNTRY_IDX, each with its visit
 * activity, or shows a download button when that country's union data is not active. updateList is
 * the single refresh path: it runs when the view is created and whenever the visited list or the
 * union data helper notifies this fragment. The fragment observes both only between onResume and
 * onPause. Choosing an activity on a row writes it to the visited list and sends an analytics
 * event. The download button starts a ChangeStatesWorkFlow and is disabled until that reports
 * back.
 */
package com.norvator.countriesbeen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SubUnitListFragment extends Fragment implements CountryView.CountryViewListener, Observer {
    static final String TAG = "PB-SubUnitListFragment";
    private static String ANALYTICS_CATEGORY = "SubUnitListFragment";

    public static String COUNTRY_IDX = "country_idx";

    private     Button                  downloadButton;
    private     ListView                subUnitListView;
    private     CountriesViewAdapter    adapter;
    private     boolean                 dataAvail;
    private     int                     countryIdx;
    private     List<ListData>        subUnitListData = null;
    private ChangeStatesWorkFlow changeStatesWorkFlow = null;


    /**
     * Rebuilds the adapter and list but keeps the scroll position: the first visible row and its
     * pixel offset below the top padding are read before the adapter is replaced and restored
     * afterwards. On the first call the list is still null, so it scrolls to 0, 0.
     */
    private void createAdapter(){
        int x = 0;
        int y = 0;
        if (subUnitListData != null) {
            x = subUnitListView.getFirstVisiblePosition();
            View v = subUnitListView.getChildAt(0);
            y = (v == null) ? 0 : (v.getTop() - subUnitListView.getPaddingTop());
        }

        adapter = new CountriesViewAdapter(getContext());
        adapter.setListener(this);
        subUnitListView.setAdapter(adapter);
        createList();
        adapter.setData(subUnitListData, ListData.getNameComparator());
        // For example, row 12 scrolled 30 px above the top padding gives x = 12, y = -30, so the
        // same row lands at the same offset.
        subUnitListView.setSelectionFromTop(x, y);
    }

    private void createList(){
        Country[] countries = PlacesBeenApp.getInstance().getCountries();
        CountriesVisitedList visitedList = PlacesBeenApp.getInstance().getVisitedList();

        if (subUnitListData != null) {
            subUnitListData.clear();
        }

        subUnitListData = new ArrayList<>();

        // Index 0 is left out of the list; SubUnitSearchData.toString treats sub-unit 0's name as
        // the country name. Null sub-units are skipped.
        for (int i = 1; i < countries[countryIdx].getNrSubUnits(); i++) {
            SubUnit subUnit = countries[countryIdx].getSubUnit(i);
            if (subUnit != null) {
                int activity = visitedList.getSubUnitActivity(countryIdx, i);
                RLLogger.d(TAG,
                        "SubUnitName: " + subUnit.getName() + " countryIndex: " + subUnit.getCountryIndex() + " subUnits: " + subUnit.getSubUnitIndex());
                ListData data = new ListData(subUnit.getSearchData(0), activity);
                subUnitListData.add(data);
            }
        }
    }

    /**
     * Called from both onResume and setUserVisibleHint, so the screen view is sent by whichever of
     * the two makes the fragment both visible and resumed.
     */
    private void publishScreenViewEvent(){
        if (getUserVisibleHint() && this.isResumed()) {
            PlacesBeenApp.getInstance().sendScreenView(ANALYTICS_CATEGORY);
        }
    }

    private void updateList(){
        dataAvail = PlacesBeenApp.getInstance().getUnionDataHelper().isActive(countryIdx);

        downloadButton.setEnabled(true);

        // With active data the adapter is rebuilt from the current visited list. Without it, only
        // the button shows; INVISIBLE keeps the list's layout space.
        if(dataAvail){
            downloadButton.setVisibility(View.INVISIBLE);
            subUnitListView.setVisibility(View.VISIBLE);
            createAdapter();
        }else{
            downloadButton.setVisibility(View.VISIBLE);
            subUnitListView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivitySelection(SearchData searchData, int activityID) {
        // Only sub-unit rows change the visited list; place search entries fall through without
        // effect.
        if (searchData instanceof SubUnitSearchData){
            PlacesBeenApp.getInstance().getVisitedList().updateVisitedCountry(searchData.getCountryIdx(), searchData.getSubUnitIdx(),activityID,true);

            // 101, 102 and 103 are reported as visited, lived and want; any other id is reported
            // as a removal.
            if (activityID == 101) {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Country Visited", searchData.getName());
            } else if (activityID == 102) {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Country Lived", searchData.getName());
            } else if (activityID == 103) {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Country Want", searchData.getName());
            } else {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Remove Country", searchData.getName());
            }
        } else if (searchData instanceof PlaceSearchData){
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_subunit_list, container, false);

        // Falls back to -1 when the argument is absent; the arguments bundle itself must be set
        // when the fragment is created.
        countryIdx = getArguments().getInt(COUNTRY_IDX,-1);

        downloadButton = (Button) v.findViewById(R.id.download_button);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button stops further taps from starting a second workflow while
                // one runs; the result callback enables it again and drops the reference.
                downloadButton.setEnabled(false);
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Start ChangeStatesWorkFlow");
                changeStatesWorkFlow = new ChangeStatesWorkFlow();
                changeStatesWorkFlow.execute(getContext(),countryIdx,new ChangeStatesWorkFlow.ChangeStateDataListener() {
                    @Override
                    public void changeStateResult(int countryIdx, boolean activated, boolean showStateList) {
                        downloadButton.setEnabled(true);
                        changeStatesWorkFlow = null;
                    }
                });
            }
        };

        downloadButton.setOnClickListener(onClickListener);
        subUnitListView = (ListView) v.findViewById(R.id.subunit_list);
        updateList();
        return v;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Removing both observers here matches their registration in onResume, so a paused
        // fragment does not rebuild its views.
        PlacesBeenApp.getInstance().getVisitedList().deleteObserver(this);
        PlacesBeenApp.getInstance().getUnionDataHelper().deleteObserver(this);

    }

    @Override
    public void onResume(){
        super.onResume();
        publishScreenViewEvent();
        PlacesBeenApp.getInstance().getVisitedList().addObserver(this);
        PlacesBeenApp.getInstance().getUnionDataHelper().addObserver(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        publishScreenViewEvent();
    }

    @Override
    public void update(Observable observable, Object o) {
        RLLogger.d(TAG,"update called");
        // Both supported sources trigger the same full refresh, because either can change what
        // updateList shows.
        if (observable instanceof CountriesVisitedList) {
            RLLogger.d(TAG, "update from CountriesVisitedList");
            updateList();
        } else if (observable instanceof UnionDataHelper) {
            RLLogger.d(TAG, "update fomr UnionDataHelper");
            updateList();
        } else {
            RLLogger.d(TAG, "This Observable is not supported: " + observable.getClass().toString());
        }
    }
}
