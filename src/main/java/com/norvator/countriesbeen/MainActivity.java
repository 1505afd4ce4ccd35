/*
 * Drives the app's main statistics screen. The activity sets up the toolbar, banner ads and menu,
 * and supplies PlaceholderFragment as its content; the fragment does the real work. The fragment
 * shows a map image, a spinner for choosing the world or a single union, two tabs (sub-units or
 * cities) and four collapsible lists for activity types 101 visited, 102 lived, 103 want and 104
 * other. Spinner position, union index, selected tab and the open state of each list live in
 * static fields, so they outlive fragment recreation. Spinner selections, tab clicks and observer
 * callbacks all end in updateStatsAndCountries followed by updateDropdownVisibility. Observers are
 * registered in onResume and removed in onPause, so those callbacks arrive only while the screen
 * is resumed.
 */
package com.norvator.countriesbeen;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class MainActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    static final String TAG = "PB-MainActivity";

    private GoogleApiClient mGoogleApiClient = null;

    private BroadcastReceiver mDeepLinkReceiver;

    LoadingFragment loadingFragment;
    PlaceholderFragment fragment;

    private static final String ANALYTICS_CATEGORY = "Main Activity Interaction";

    /**
     * Supplies the screen content to BaseActivity as a new PlaceholderFragment on each call.
     */
    @Override
    protected Fragment getMainFragment() {
        return new PlaceholderFragment();
    }

    @BindView(R.id.toolbar) Toolbar toolbar;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base class's
        // onCreate runs.
        layoutId = R.layout.activity_main;
        super.onCreate(savedInstanceState);
        // Binds the toolbar field; this has to happen before setSupportActionBar below, which
        // would otherwise receive null.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        // The up arrow shown here is handled in onOptionsItemSelected, where it finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SmartBannerAdsHelper.init(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // showMenu comes from the base class; when it is false no items are inflated, but
        // returning true still lets the menu be shown.
        if(showMenu) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.main, menu);
        }
        return true;
    }

    private void updateInvitationStatus(Intent invitationData) {
    }

    private void deepLinkReaction(Intent intent)
    {
        updateInvitationStatus(intent);
    }

    private void showDataLoadingToaster()
    {
        String toastMsg = getResources().getString(R.string.main_data_not_ready);

        // Stays 0 when no action bar height can be read, which puts the toast at the very top of
        // the screen.
        int actionBarHeight = 0;
        try {
            actionBarHeight = getActionBar().getHeight();
        }
        catch (NullPointerException npe)
        {
            PlacesBeenApp.getInstance().sendException(npe, false);
        }

        Toast toast = Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG);
        // The toast sits below the action bar at one and a half times its height, e.g. a 112 px
        // bar gives a 168 px offset; the cast drops any fraction.
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, (int)(actionBarHeight * 1.5));
        toast.show();
    }

    private void writeMapToFile()
    {
        // Renders the full map (index -1) into a bitmap that is then written as a PNG file named
        // mapImage.png in the root of external storage.
        Bitmap mapBitmap = new MapImageCreator(this, true, true).createMap(-1);

        FileOutputStream out = null;
        try {
            String path = Environment.getExternalStorageDirectory().toString();
            out = new FileOutputStream(path + "/mapImage.png");
            // PNG is lossless, so Android ignores the quality value 100 for this format.
            mapBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed in finally so the file handle is released even when writing
            // fails; errors are only printed, never passed on.
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home button closes this activity instead of moving to a parent screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void registerDeepLinkReceiver()
    {
    }

    private void unregisterDeepLinkReceiver()
    {
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(mDeepLinkReceiver);
    }

    /**
     * Implements four listener roles: spinner selections (selection), observable data changes
     * (update), tab clicks (tabClicked) and map requests from list rows (onOpenMap).
     */
    static public class PlaceholderFragment extends Fragment
            implements SelectionSpinnerHelper.SelectionListener, Observer, TabManager.TabClickListener, CountryInfoView.CountryInfoViewListener {

        /**
         * Caps the "other" (104) list at ten entries, both for recommended places and for the
         * random pick in getDropdownListCountries.
         */
        private static final int MAX_EXPLORE_NR = 10;
        private static String FIRST_EXPLORE_DIALOG_PREF = "first_explore_dialog";
        static final String TAG = "PB-MainFragment";

        @BindView(R.id.main_map_image) AsyncBitmapView mapView;

        SelectionSpinnerHelper selectionHelper;
        Spinner chooseSpinner;

        View rootView;

        /**
         * posSelected is the spinner position and posIndex the union data index for it. -1 means
         * not yet set up, and position 0 is treated as the whole world, so the stats and lists use
         * -1 instead of posIndex there.
         */
        private static int posSelected = -1;
        private static int posIndex = -1;

        @BindView(R.id.visited_list) LinearLayout listVisited;
        @BindView(R.id.visited_expand_icon) ImageView expandIconVisited;

        @BindView(R.id.want_list) LinearLayout listWant;
        @BindView(R.id.want_expand_icon) ImageView expandIconWant;

        @BindView(R.id.lived_list) LinearLayout listLived;
        @BindView(R.id.lived_expand_icon) ImageView expandIconLived;

        @BindView(R.id.other_list) LinearLayout listOther;
        @BindView(R.id.other_expand_icon) ImageView expandIconOther;

        @BindView(R.id.subunit_tab) TextView subUnitTabView;
        @BindView(R.id.cities_tab) TextView citiesTabView;

        @BindView(R.id.progressBarLayout) RelativeLayout progressBar;

        private boolean isReloaded = false;
        private boolean dontChangeSpinner = false;

        /**
         * Open state of each dropdown list, written by toggleDropdownListLayout and applied again
         * by updateDropdownVisibility after every refresh.
         */
        private static boolean beenOpen = false;
        private static boolean livedOpen = false;
        private static boolean wantOpen = false;
        private static boolean otherOpen = false;

        /**
         * 0 selects the sub-unit tab and 1 the cities tab; the value is also passed to TabManager
         * when the view is rebuilt.
         */
        private static int tabSelected = 0;
        private TabManager tabManager = null;

        /**
         * Order matters: index 0 is the sub-unit tab and index 1 the cities tab, matching the
         * index that tabClicked receives.
         */
        View[] tabViews = new View[2];

        private SmartBannerAdsHelper adsHelper;

        public PlaceholderFragment() {
        }

        static int calculatePercentage(int loaded, int total)
        {
            // The float multiplication avoids int overflow, and the cast truncates: 7 of 250 gives
            // 700 / 250 = 2.8, then 2.
            return (int)((loaded * 100.0f) / total);
        }

        /**
         * Empties a list and hides it with INVISIBLE, which keeps its layout space, unlike
         * setInvisible, which uses GONE.
         */
        private void clearDropdownLayout(int listId) {

            LinearLayout list = (LinearLayout) rootView.findViewById(listId);

            list.removeAllViews();
            list.setVisibility(View.INVISIBLE);
        }

        /**
         * Fills the bars for the cities tab with raw place counts per activity type for the given
         * sub-unit index (-1 for the world); no percentage is shown and the "other" bar stays
         * blank.
         */
        private void createCitiesStats(int subUnitIndex)
        {
            setSubUnitTabTitle(subUnitIndex);

            createImage(subUnitIndex);

            TextView visitedValuesView = (TextView) rootView.findViewById(R.id.visited_bar_values);
            CountriesVisitedList visList = PlacesBeenApp.getInstance().getVisitedList();
            visitedValuesView.setText("" + PlacesActivityList.getInstance().getNrPlaces( subUnitIndex, 101 ));

            TextView livedValuesView = (TextView) rootView.findViewById(R.id.lived_bar_values);
            livedValuesView.setText("" + PlacesActivityList.getInstance().getNrPlaces( subUnitIndex, 102 ));

            TextView wantValuesView = (TextView) rootView.findViewById(R.id.want_bar_values);
            wantValuesView.setText("" + PlacesActivityList.getInstance().getNrPlaces( subUnitIndex, 103));

            TextView otherValuesView = (TextView) rootView.findViewById(R.id.other_bar_values);
            otherValuesView.setText("");
        }

        /**
         * World view of the sub-unit tab: each bar shows the country count for its type plus a
         * percentage of a fixed total of 250, computed by StatsHelper.
         */
        private void createCountryStats() {

            setSubUnitTabTitle(-1);

            createImage(-1);

            TextView visitedValuesView = (TextView) rootView.findViewById(R.id.visited_bar_values);
            CountriesVisitedList visList = PlacesBeenApp.getInstance().getVisitedList();
            int nrVisited = visList.getNumberOfCountries(101);

            int worldSubUnitsNr = 250;

            visitedValuesView.setText(nrVisited + " " + "(" +StatsHelper.getPercentage(nrVisited, worldSubUnitsNr)+ "%)");

            TextView livedValuesView = (TextView) rootView.findViewById(R.id.lived_bar_values);
            int nrLived = visList.getNumberOfCountries(102);

            livedValuesView.setText(nrLived + " " + "(" +StatsHelper.getPercentage(nrLived, worldSubUnitsNr)+ "%)");

            TextView wantValuesView = (TextView) rootView.findViewById(R.id.want_bar_values);
            int nrWish = visList.getNumberOfCountries(103);

            wantValuesView.setText(nrWish + " " + "(" +StatsHelper.getPercentage(nrWish, worldSubUnitsNr)+ "%)");

            TextView otherValuesView = (TextView) rootView.findViewById(R.id.other_bar_values);
            otherValuesView.setText("");
        }

        /**
         * Rebuilds a list with one CountryInfoView per entry in the given order, and makes the
         * list visible. Each row gets this fragment as its listener.
         */
        private void createDropdownLayout(int listId, Vector<ListData> dataList) {

            LinearLayout list = (LinearLayout) rootView.findViewById(listId);

            list.removeAllViews();
            list.setVisibility(View.VISIBLE);

            for (int i = 0; i < dataList.size(); i++) {
                CountryInfoView itemView = new CountryInfoView(PlaceholderFragment.this.getActivity());
                itemView.setData(dataList.elementAt(i), PlaceholderFragment.this);

                list.addView(itemView, i);
            }
        }

        private void createImage(int subUnitIndex) {

            mapView.setImage(subUnitIndex);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.stats_fragment, menu);
        }

        private void updateExploreCountries()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Inflation and binding come first because everything below uses the bound views or
            // rootView.
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
            ButterKnife.bind(this, rootView);

            // Records whether the fragment is being rebuilt from saved state; selection() resets
            // the flag.
            if(savedInstanceState == null)
                isReloaded = false;
            else
                isReloaded = true;

            setHasOptionsMenu(true);

            // Only on the first creation in the process: the spinner starts at position 0 and
            // posIndex takes the first union entry's index, or -1 when there is no union data
            // helper yet.
            if(posSelected == -1)
            {
                posSelected = 0;

                if(PlacesBeenApp.getInstance().getUnionDataHelper() != null)
                    posIndex = PlacesBeenApp.getInstance().getUnionDataHelper().unionData.elementAt(posSelected).index;
                else
                    posIndex = -1;
            }

            chooseSpinner = (Spinner)rootView.findViewById(R.id.main_state_spinner);

            selectionHelper = new SelectionSpinnerHelper(getActivity(), chooseSpinner, true);

            selectionHelper.setSelectionListener(this);
            // Fills the spinner; later choices come back through selection().
            selectionHelper.update();

            InAppPurchaseUtil iap = ((BaseActivity)getActivity()).getInAppPurchaseUtil();

            adsHelper = new SmartBannerAdsHelper(getActivity(), (AdView)rootView.findViewById(R.id.adView), iap);

            tabViews[0] = subUnitTabView;
            tabViews[1] = citiesTabView;
            // TabManager is given the stored static tabSelected, so the previously chosen tab
            // stays selected after recreation.
            tabManager = new TabManager(tabViews, tabSelected, this);

            // Asks the shared places data holder to load; onDestroy below makes the matching
            // onDestroy call on it.
            PlacesDataHolder.getInstance().loadMinimum();

            return rootView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            PlacesDataHolder.getInstance().onDestroy();
        }

        @OnClick(R.id.main_map_image)
        void onMapClick()
        {
            openGLMap();
        }

        @Override
        public void onOpenMap(ListData placeInfo) {

            // The progress overlay stays up until the map activity covers this screen; onResume
            // hides it again on return.
            progressBar.setVisibility(View.VISIBLE);

            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Open Map");

            Intent mapActivity = new Intent(PlaceholderFragment.this.getActivity(), GLMapActivity.class);

            // The tapped entry's data becomes the map focus; highlight, animation and globe mode
            // are always turned on.
            mapActivity.putExtra(GLMapFragment.MAP_FOCUS_PLACE, placeInfo.data);
            mapActivity.putExtra(GLMapFragment.MAP_FOCUS_HIGHLIGHT, true);
            mapActivity.putExtra(GLMapFragment.MAP_FOCUS_ANIMATION, true);
            mapActivity.putExtra(GLMapFragment.MAP_GLOBE_MODE, true);

            startActivity(mapActivity);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();

            // Sets the wallpaper for the current posIndex and then still falls through to the
            // superclass handler.
            if (id == R.id.action_set_wallpaper) {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Set Wallpaper");
                PlacesBeenApp.getInstance().setMapAsWallpaper(posIndex);
            }

            return super.onOptionsItemSelected(item);
        }

        private void openGLMap()
        {
            // The map opens only once the map image reports ready; before that the user sees a
            // "data not ready" toast.
            if(mapView.isReady()) {
                progressBar.setVisibility(View.VISIBLE);

                Context context = PlaceholderFragment.this.getActivity();

                SharedPreferences prefs = context
                        .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // Records the first map open so that onResume hides the click hint from then on.
                edit.putBoolean(MyAppPreferences.MAIN_MAP_CLICKED_BEFORE, true);

                // commit writes synchronously and returns false on failure; a failure is only
                // logged and the map still opens.
                if(!edit.commit())
                {
                    RLLogger.e(TAG, "failed writing:  " + MyAppPreferences.MAIN_MAP_CLICKED_BEFORE);
                }

                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Open Map");

                Intent mapActivity = new Intent(PlaceholderFragment.this.getActivity(), GLMapActivity.class);

                // With a real union index, the map focuses on sub-unit 0 of the country at
                // posIndex; with -1 no focus place is passed and the map opens unfocused.
                if(posIndex > -1) {
                    SubUnit chosenSubUnit = PlacesBeenApp.getInstance().getCountries()
                            [posIndex].getSubUnit(0);

                    String countryName = chosenSubUnit.getName();

                    SubUnitSearchData searchData = new SubUnitSearchData(countryName, posIndex, 0, 0L);
                    mapActivity.putExtra(GLMapFragment.MAP_FOCUS_PLACE, searchData);
                }

                mapActivity.putExtra(GLMapFragment.MAP_FOCUS_HIGHLIGHT, true);
                mapActivity.putExtra(GLMapFragment.MAP_FOCUS_ANIMATION, true);
                mapActivity.putExtra(GLMapFragment.MAP_GLOBE_MODE, true);

                startActivity(mapActivity);
            }
            else
            {
                showDataLoadingToaster();
            }
        }

        private void showDataLoadingToaster()
        {
            String toastMsg = getResources().getString(R.string.main_data_not_ready);

            ActionBar actionBar = getActivity().getActionBar();
            // A missing action bar gives a zero offset, so the toast is placed at the top edge.
            int actionBarHeight = actionBar != null ? actionBar.getHeight() : 0;

            Toast toast = Toast.makeText(getActivity().getApplicationContext(), toastMsg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, (int)(actionBarHeight * 1.5));
            toast.show();
        }

        private void openUnionUpdate()
        {
            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Union Update");

            // Opens the screen for editing the union list; on return, onResume checks
            // CHANGED_UNION_DATA_LIST_MAIN to reset the spinner.
            Intent editList = new Intent(PlaceholderFragment.this.getActivity(), CountryStateChoiseList.class);
            startActivity(editList);
        }

        @Override
        public void onPause() {
            super.onPause();

            // Removes the four registrations made in onResume, so data changes while paused do not
            // touch the views.
            PlacesBeenApp.getInstance().getVisitedList().deleteObserver(this);
            PlacesBeenApp.getInstance().getUnionDataHelper().deleteObserver(this);
            PlacesDataHolder.getInstance().deleteObserver(this);
            PlacesActivityList.getInstance().deleteObserver(this);
        }

        @Override
        public void onResume() {
            super.onResume();

            FrameLayout frlo;

            // Hides the overlay shown before starting the map activity.
            progressBar.setVisibility(View.GONE);

            Context context = PlaceholderFragment.this.getActivity();

            SharedPreferences prefs = context
                    .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

            // Set elsewhere when the union list changes; the spinner is reloaded, reset to the
            // first entry, and the flag is cleared so this runs once per change.
            if (prefs.getBoolean(MyAppPreferences.CHANGED_UNION_DATA_LIST_MAIN, false)) {
                selectionHelper.update();

                posSelected = 0;
                posIndex = PlacesBeenApp.getInstance().getUnionDataHelper().unionData.elementAt(posSelected).index;
                chooseSpinner.setSelection(posSelected);

                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(MyAppPreferences.CHANGED_UNION_DATA_LIST_MAIN, false);

                if(!edit.commit())
                {
                    RLLogger.e(TAG, "failed writing:  " + MyAppPreferences.CHANGED_UNION_DATA_LIST_MAIN);
                }
            }

            // Same reset after a logout; if both flags are set, both blocks run and end in the
            // same state.
            if (prefs.getBoolean(MyAppPreferences.DID_LOGOUT, false)) {
                selectionHelper.update();

                posSelected = 0;
                posIndex = PlacesBeenApp.getInstance().getUnionDataHelper().unionData.elementAt(posSelected).index;
                chooseSpinner.setSelection(posSelected);

                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(MyAppPreferences.DID_LOGOUT, false);

                if(!edit.commit())
                {
                    RLLogger.e(TAG, "failed writing:  " + MyAppPreferences.DID_LOGOUT);
                }
            }

            // Registration mirrors onPause; the refresh that follows covers any changes made while
            // the fragment was not observing.
            PlacesBeenApp.getInstance().getVisitedList().addObserver(this);
            PlacesBeenApp.getInstance().getUnionDataHelper().addObserver(this);
            PlacesDataHolder.getInstance().addObserver(this);
            PlacesActivityList.getInstance().addObserver(this);

            updateStatsAndCountries();
            updateDropdownVisibility();

            adsHelper.onResume();

            // The new-states banner is visible only while the union data helper reports new
            // entries.
            frlo = (NewStatesView) rootView.findViewById(R.id.main_new_states_view);

            if(PlacesBeenApp.getInstance().getUnionDataHelper().hasNew())
                frlo.setVisibility(View.VISIBLE);
            else
                frlo.setVisibility(View.GONE);

            // The map click hint stays visible until the map has been opened once (see openGLMap).
            if (prefs.getBoolean(MyAppPreferences.MAIN_MAP_CLICKED_BEFORE, false)) {
                rootView.findViewById(R.id.main_map_click_hint).setVisibility(View.GONE);
            }
            else
            {
                rootView.findViewById(R.id.main_map_click_hint).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            PlacesBeenApp.getInstance().sendScreenView("MainActivity");
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void update(Observable observable, Object data)
        {
            // Data about visits, place details or place activities changes the stats, the lists
            // and possibly the menu, so all three are refreshed.
            if((observable instanceof  CountriesVisitedList) || (observable instanceof PlacesDataHolder) || (observable instanceof PlacesActivityList))
            {
                updateStatsAndCountries();
                updateDropdownVisibility();

                this.getActivity().invalidateOptionsMenu();
            }
            else if(observable instanceof UnionDataHelper)
            {
                // A change in the union list only requires resyncing the spinner and posIndex.
                updateUnionData();
            }
            else
            {
                // Any other observable is logged and otherwise ignored.
                RLLogger.e(TAG, "This Observable is not supported: " + observable.getClass().toString());
            }
        }

        private Vector<ListData> getCountryList(int type)
        {
            // One entry per country from sub-unit 0's search data; countries whose sub-unit 0 is
            // null are skipped, and the result is sorted by name.
            Country[] countries = PlacesBeenApp.getInstance().getCountriesOfActivity(type);

            Vector<ListData> list = new Vector<>();

            for(int i = 0; i < countries.length; i++)
            {
                SubUnit subUnit = countries[i].getSubUnit(0);

                if(subUnit != null) {
                    list.add(new ListData(subUnit.getSearchData(0), type));
                }
            }

            Collections.sort(list, ListData.getNameComparator());

            return list;
        }

        /**
         * Like createDropdownLayout but leaves visibility alone; setVisible makes the list visible
         * after calling this.
         */
        private void populateDropdownList(LinearLayout list, Vector<ListData> data)
        {
            list.removeAllViews();

            for (ListData value : data) {

                CountryInfoView itemView = new CountryInfoView(PlaceholderFragment.this.getActivity());
                itemView.setData(value, PlaceholderFragment.this);

                list.addView(itemView);
            }
        }

        private Vector<ListData> getPlacesList(int countryIdx, int type)
        {
            Vector<ListData> list = new Vector<>();

            // Types 101 to 103 join stored activity records with place details; type 104 uses
            // recommended places instead.
            if(type != 104) {
                Vector<PlaceActivityData> tmpList = PlacesActivityList.getInstance().getPlaces(countryIdx, type);

                if(tmpList != null) {
                    for (PlaceActivityData paData : tmpList) {
                        RLLogger.d(TAG, "TESTIDX: tmpList: " + paData.toString());
                        PlaceSearchData psd = PlacesDataHolder.getInstance().getPlaceById(paData.getPlaceId());

                        // When the place holder has no details for an id, an entry named "offline"
                        // is built from the place id and countryIdx, with empty text fields and
                        // 0.0 coordinates, so the record still appears in the list.
                        if (psd != null) {
                            PlaceSearchData localPsd = new PlaceSearchData(psd);
                            RLLogger.d(TAG, "TESTIDX: " + localPsd.name + " " + countryIdx + " " + localPsd.countryIdx + " " + localPsd.subUnitIdx);

                            // In the world view (countryIdx -1) the entry's subUnitIdx is forced
                            // to 0.
                            if (countryIdx == -1)
                                localPsd.subUnitIdx = 0;

                            list.add(new ListData(localPsd, type));
                        } else {
                            RLLogger.d(TAG, "TESTIDX: offline " + countryIdx + " -1 -1");
                            PlaceSearchData localPsd = new PlaceSearchData(paData.getPlaceId(), "offline", countryIdx, "", 0, "", 0.0, 0.0, -1L, -1);

                            list.add(new ListData(localPsd, type));
                        }
                    }
                }

                // Only the activity-based list is sorted by name; recommended places keep the
                // order returned by the holder.
                Collections.sort(list, ListData.getNameComparator());
            }
            else
            {
                // Asks for at most MAX_EXPLORE_NR recommended places for the country, with -1 as
                // the second argument and false as the last.
                for(PlaceSearchData psd : PlacesDataHolder.getInstance().getRecommendedPlaces(countryIdx, -1, MAX_EXPLORE_NR, false))
                {
                    PlaceSearchData localPsd = new PlaceSearchData(psd);

                    if (countryIdx == -1)
                        localPsd.subUnitIdx = 0;

                    list.add(new ListData(localPsd, type));
                }
            }

            return list;
        }

        private Vector<ListData> getSubUnitList(int countryIdx, int type)
        {
            SubUnit[] countries = PlacesBeenApp.getInstance().getSubUnitsOfActivity(countryIdx, type);

            Vector<ListData> list = new Vector<ListData>();

            // A null array from the app gives an empty list instead of an error.
            if(countries != null) {
                for (int i = 0; i < countries.length; i++) {
                    if (countries[i] != null) {
                        list.add(new ListData(countries[i].getSearchData(0), type));
                    }
                }

                Collections.sort(list, ListData.getNameComparator());
            }

            return list;
        }

        private Vector<ListData> getDropdownListCountries(int type, int subUnitIndex)
        {
            Vector<ListData> list = new Vector<ListData>();

            // Picks the source from the index and the tab: world with tab 0 gives countries, a
            // union with tab 0 gives its sub-units, and tab 1 gives places either way. Any other
            // tab value leaves the list empty.
            if(type != 104) {
                if(subUnitIndex == -1)
                {
                    if(tabSelected == 0)
                        list = getCountryList(type);
                    else if(tabSelected == 1)
                        list = getPlacesList(subUnitIndex, type);
                }
                else
                {
                    if(tabSelected == 0)
                        list = getSubUnitList(subUnitIndex, type);
                    else if(tabSelected == 1)
                        list = getPlacesList(subUnitIndex, type);
                }
            }
            else
            {
                Vector<ListData> tmpList = new Vector<>();

                if(subUnitIndex == -1)
                {
                    if(tabSelected == 0)
                        tmpList = getCountryList(type);
                    else if(tabSelected == 1)
                        tmpList = getPlacesList(subUnitIndex, type);
                }
                else
                {
                    if(tabSelected == 0)
                        tmpList = getSubUnitList(subUnitIndex, type);
                    else if(tabSelected == 1)
                        tmpList = getPlacesList(subUnitIndex, type);
                }

                // keep only a random selection of MAX_EXPLORE_NR entries
                if(tmpList.size() > MAX_EXPLORE_NR)
                {
                    Vector<ListData> randomList = new Vector<>();

                    List<Integer> tmpRandom = new ArrayList<Integer>(tmpList.size());

                    for(int i = 0; i < tmpList.size(); i ++)
                        tmpRandom.add(i);

                    Collections.shuffle(tmpRandom);

                    // subList is a view over the shuffled indices; its entries are copied into
                    // randomList before tmpList is cleared, so nothing is lost.
                    List<Integer> randomSelection = tmpRandom.subList(0,MAX_EXPLORE_NR);

                    for(int i = 0; i < randomSelection.size(); i ++)
                    {
                        randomList.add(tmpList.elementAt(randomSelection.get(i)));
                    }

                    tmpList.clear();

                    for(int i = 0; i < randomList.size(); i++)
                    {
                        tmpList.add(randomList.elementAt(i));
                    }
                }

                // The result is a new vector filled from tmpList, so the returned list is not the
                // tmpList object.
                list = new Vector<>();

                for(int i = 0; i < tmpList.size(); i++)
                {
                    list.add(tmpList.elementAt(i));
                }
            }

            return list;
        }

        private void setSubUnitTabTitle(int subUnitIndex)
        {
            String tabTitle;

            // Uppercases only the first character of the sub-unit name, e.g. "states" becomes
            // "States"; the world view (-1) uses the fixed title "Countries".
            if(subUnitIndex != -1)
            {
                String subUnitName = PlacesBeenApp.getInstance().getUnionDataHelper().getSubUnit(subUnitIndex).subUnitName;
                tabTitle = subUnitName.substring(0,1).toUpperCase();
                tabTitle = tabTitle + subUnitName.substring(1);
            }
            else
            {
                tabTitle = "Countries";
            }

            subUnitTabView.setText(tabTitle);
        }

        /**
         * Picks the type-specific expand or collapse icon; type values other than 101 to 104 leave
         * the icon unchanged.
         */
        private void setExpandIcon(int type, int id, boolean expand)
        {
            ImageView expandIcon = (ImageView) rootView.findViewById(id);

            if(expand)
            {
                if(type == 103)
                    expandIcon.setImageResource(R.drawable.ic_action_expand_want);
                else if(type == 102)
                    expandIcon.setImageResource(R.drawable.ic_action_expand_lived);
                else if(type == 101)
                    expandIcon.setImageResource(R.drawable.ic_action_expand_visited);
                else if(type == 104)
                    expandIcon.setImageResource(R.drawable.ic_action_expand_other);
            }
            else
            {
                if(type == 103)
                    expandIcon.setImageResource(R.drawable.ic_action_collapse_want);
                else if(type == 102)
                    expandIcon.setImageResource(R.drawable.ic_action_collapse_lived);
                else if(type == 101)
                    expandIcon.setImageResource(R.drawable.ic_action_collapse_visited);
                else if(type == 104)
                    expandIcon.setImageResource(R.drawable.ic_action_collapse_other);
            }
        }

        private void setInvisible(LinearLayout listType, ImageView expandIcon)
        {
            // GONE removes the list from the layout; its rows stay until setVisible rebuilds them.
            expandIcon.setImageResource(R.drawable.ic_expand_more_white_24dp);

            listType.setVisibility(View.GONE);
        }

        private void setVisible(LinearLayout listType, ImageView expandIcon, int type)
        {
            expandIcon.setImageResource(R.drawable.ic_expand_less_white_24dp);

            // The list is rebuilt each time it opens, so it shows the current selection and tab.
            // Position 0 means the world (-1); any other position uses posIndex.
            if(posSelected == 0)
                populateDropdownList(listType, getDropdownListCountries(type, -1));
            else
                populateDropdownList(listType, getDropdownListCountries(type, posIndex));

            listType.setVisibility(View.VISIBLE);
        }

        // type: 101 visited, 102 lived, 103 want, 104 other
        private void toggleDropdownListLayout(int type)
        {
            // The list's current visibility decides whether it opens or closes; a type outside 101
            // to 104 leaves both locals null and nothing happens.
            LinearLayout listType = null;
            ImageView expandIcon = null;
            String logType = "NONE";

            switch(type)
            {
                case 101:
                    listType = listVisited;
                    expandIcon = expandIconVisited;
                    logType = "VISITED";
                    break;
                case 102:
                    listType = listLived;
                    expandIcon = expandIconLived;
                    logType = "LIVED";
                    break;
                case 103:
                    listType = listWant;
                    expandIcon = expandIconWant;
                    logType = "WANT";
                    break;
                case 104:
                    listType = listOther;
                    expandIcon = expandIconOther;
                    logType = "OTHER";
                    break;
            }

            if(listType != null && expandIcon != null) {
                boolean visible = (listType.getVisibility() == View.VISIBLE);

                if (visible) {
                    setInvisible(listType, expandIcon);
                    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Collapsing List", logType);
                }
                else {
                    setVisible(listType, expandIcon, type);
                    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Expanding List", logType);
                }

                // Stores the state after the toggle (!visible) so that later refreshes through
                // updateDropdownVisibility keep the list as the user left it.
                switch(type)
                {
                    case 101:
                        beenOpen = !visible;
                        break;
                    case 102:
                        livedOpen = !visible;
                        break;
                    case 103:
                        wantOpen = !visible;
                        break;
                    case 104:
                        otherOpen = !visible;
                        break;
                }
            }
        }

        /**
         * Applies the four stored flags; each open list is fully rebuilt, and each closed list is
         * hidden.
         */
        private void updateDropdownVisibility()
        {
            if(beenOpen)
            {
                setVisible(listVisited, expandIconVisited, 101);
            }
            else
            {
                setInvisible(listVisited, expandIconVisited);
            }

            if(livedOpen)
            {
                setVisible(listLived, expandIconLived, 102);
            }
            else
            {
                setInvisible(listLived, expandIconLived);
            }

            if(wantOpen)
            {
                setVisible(listWant, expandIconWant, 103);
            }
            else
            {
                setInvisible(listWant, expandIconWant);
            }

            if(otherOpen)
            {
                setVisible(listOther, expandIconOther, 104);
            }
            else
            {
                setInvisible(listOther, expandIconOther);
            }
        }

        private void updateStatsAndCountries()
        {
            // Chooses among four views: world or union (posSelected 0 or not) crossed with the
            // sub-unit or cities tab. Any other tab value changes nothing.
            if(posSelected == 0)
            {
                if(tabSelected == 0)
                {
                    createCountryStats();
                }
                else if(tabSelected == 1)
                {
                    createCitiesStats(-1);
                }
            }
            else
            {
                if(tabSelected == 0)
                {
                    createSubUnitStats(posIndex);
                }
                else if(tabSelected == 1)
                {
                    createCitiesStats(posIndex);
                }

            }
        }

        private void createSubUnitStats(int subUnitIndex)
        {
            setSubUnitTabTitle(subUnitIndex);

            createImage(subUnitIndex);

            // Total sub-units of the union, used as the denominator for all three percentages
            // below.
            int nrSubUnitsPrecentage = PlacesBeenApp.getInstance().getNumberOfTotalSubUnits(subUnitIndex);

            TextView visitedValuesView = (TextView) rootView.findViewById(R.id.visited_bar_values);
            CountriesVisitedList visList = PlacesBeenApp.getInstance().getVisitedList();
            // Sub-unit count for each activity type within the union, shown as a count plus a
            // percentage of the total.
            int nrVisited = visList.getNumberOfSubUnits(subUnitIndex, 101);
            visitedValuesView.setText(nrVisited + " " + "(" +StatsHelper.getPercentage(nrVisited, nrSubUnitsPrecentage)+ "%)");

            TextView livedValuesView = (TextView) rootView.findViewById(R.id.lived_bar_values);
            int nrLived = visList.getNumberOfSubUnits(subUnitIndex, 102);
            livedValuesView.setText(nrLived + " " + "(" +StatsHelper.getPercentage(nrLived, nrSubUnitsPrecentage)+ "%)");

            TextView wantValuesView = (TextView) rootView.findViewById(R.id.want_bar_values);
            int nrWish = visList.getNumberOfSubUnits(subUnitIndex, 103);
            wantValuesView.setText(nrWish + " " + "(" +StatsHelper.getPercentage(nrWish, nrSubUnitsPrecentage)+ "%)");

            TextView otherValuesView = (TextView) rootView.findViewById(R.id.other_bar_values);
            otherValuesView.setText("");
        }

        private void updateUnionData()
        {
            // Reloads the spinner entries, then takes posIndex again from the union entry at the
            // unchanged posSelected.
            selectionHelper.update();

            posIndex = PlacesBeenApp.getInstance().getUnionDataHelper().unionData.elementAt(posSelected).index;
            chooseSpinner.setSelection(posSelected);
        }

        @Override
        public void selection(int pos, int index, int subIndex) {

            // pos >= 0 is a real choice of union or world; pos -1 is the entry that opens the
            // union list editor.
            if(pos >= 0) {
                // dontChangeSpinner is set when the editor entry was picked; it makes the next
                // real selection callback, which resetting the spinner to posSelected can cause,
                // be ignored once.
                if(!dontChangeSpinner) {
                    posSelected = pos;
                    posIndex = index;

                    if(!isReloaded) {
                        isReloaded = false;
                    }
                    else {
                        isReloaded = false;
                    }

                    // The event carries the name of the union entry that was just selected.
                    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Country Selected",
                            PlacesBeenApp.getInstance().getUnionDataHelper().unionData.elementAt(posSelected).unitName);
                    updateStatsAndCountries();
                    updateExploreCountries();

                    updateDropdownVisibility();
                }
                else
                {
                    dontChangeSpinner = false;
                }
            }
            else if(pos == -1)
            {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Open Union List");
                // The spinner is put back on the previous choice before the editor opens, so the
                // editor entry never stays selected.
                dontChangeSpinner = true;
                chooseSpinner.setSelection(posSelected);
                openUnionUpdate();
            }
        }

        @OnClick(R.id.visited_bar)
        void toggleVisited() {
            toggleDropdownListLayout(101);
        }

        @OnClick(R.id.want_bar)
        void toggleWant() {
            toggleDropdownListLayout(103);
        }

        @OnClick(R.id.lived_bar)
        void toggleLived() {
            toggleDropdownListLayout(102);
        }

        @OnClick(R.id.other_bar)
        void toggleOther() {
            toggleDropdownListLayout(104);
        }

        @Override
        public void tabClicked(int index) {

            // Stored in the static field so the chosen tab survives recreation; the stats and open
            // lists are then rebuilt for it.
            tabSelected = index;

            updateStatsAndCountries();
            updateDropdownVisibility();

            if(index == 0)
            {
                RLLogger.d(TAG, "SubUnit tab clicked");
            }
            else if(index == 1)
            {
                RLLogger.d(TAG, "Cities tab clicked");
            }
        }

        /**
         * Adapter that shows only each entry's name. Rows are inflated from layoutResourceId,
         * whose root must be a RelativeLayout that contains country_name_view.
         */
        public class CountriesInfoAdapter extends ArrayAdapter<ListData> {

            static final String TAG = "PlacesBeen - CountriesInfoAdapter";

            int layoutResourceId;
            Context context;
            /**
             * The adapter reads the count and items from this list instead of from the
             * ArrayAdapter's own storage.
             */
            List<ListData> data = null;

            public CountriesInfoAdapter(Context context, int layoutResourceId, List<ListData> data) {
                super(context, layoutResourceId, data);
                this.layoutResourceId = layoutResourceId;
                this.context = context;
                this.data = data;
            }

            @Override
            public int getCount() {

                return data.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RelativeLayout row;
                CountryInfoHolder holder = null;

                // A new row is inflated and its holder stored as the tag; a recycled row reuses
                // the holder, which avoids another findViewById.
                if (convertView == null) {
                    // Requires the context to be an Activity, because the inflater is taken from
                    // it.
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    row = (RelativeLayout) inflater.inflate(layoutResourceId, parent, false);

                    holder = new CountryInfoHolder();

                    holder.countryNameView = (TextView) row.findViewById(R.id.country_name_view);

                    row.setTag(holder);
                } else {
                    row = (RelativeLayout) convertView;
                    holder = (CountryInfoHolder) row.getTag();
                }

                ListData tmpCountryInfo = getItem(position);

                holder.countryNameView.setText(tmpCountryInfo.getName());

                return row;
            }

            @Override
            public ListData getItem(int position) {

                return data.get(position);
            }

            @Override
            public long getItemId(int position) {

                // The position is used as the id, so ids are stable only as long as the list is
                // not reordered.
                return position;
            }

            /**
             * Caches the row's name view so that recycled rows can be updated without another
             * lookup.
             */
            private class CountryInfoHolder {
                TextView countryNameView;
            }
        }
    }
}
