/*
 * Shows the world map in a GL surface view and keeps one highlighted sub-unit or place in step
 * with a country info overlay, a legend of counts and a search box in the options menu. Map taps,
 * ocean taps, map drags and search picks all lead to setInfo and highlightPlace, while choices
 * made in the overlay write a new activity code to the visited list or the place activity list.
 * The lifecycle order matters: onCreateView reads and removes the focus arguments, and onStart
 * builds the search list and decides the highlight. Then onResume restores the saved map state or
 * applies the focus and registers with four observable data sources, and onPause unregisters and
 * saves the map state. Several fields are static, so the highlight, map state and globe mode
 * outlive a single fragment instance, and data notifications in update refresh the legend,
 * overlay, map and loading banner.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.gms.ads.AdView;

import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Vector;

/**
 * GLMapFragment is the fragment in which the map is shown.
 */
public class GLMapFragment extends Fragment implements AdapterView.OnItemClickListener, CountryView.CountryViewListener, GLMapSurfaceView.GLMapSurfaceViewListener, Observer {

    static final String TAG = "PB-GLMapFragment";

    /**
     * Category passed as the first argument of every analytics event sent from this fragment.
     */
    private static String ANALYTICS_CATEGORY = "GLMapFragment";


    /**
     * Argument keys read and then removed in onCreateView, so a later onCreateView with the same
     * arguments does not repeat the focus request.
     */
    public static String MAP_FOCUS_PLACE = "MapFocusPlace";
    public static String MAP_FOCUS_HIGHLIGHT = "MapFocusHighlight";
    public static String MAP_FOCUS_ANIMATION = "MapFocusAnimation";
    public static String MAP_GLOBE_MODE = "GlobeMode";
    /**
     * Request code for showCountryList; onActivityResult reacts only to this code.
     */
    private static final int COUNTRY_LIST_ACTIVITY = 1;
    /**
     * Static, so it survives recreation of the fragment: saved in onPause, restored in onResume,
     * and set to null in onCreateView when there is no saved instance state so that a fresh
     * fragment starts from resetView.
     */
    private static GLMapSurfaceView.MapState mapState = null;

    /**
     * Static flag written only through setMapChanged; onCreateView and onPause clear it.
     */
    private static boolean mapChanged = false;

    /**
     * One-shot focus request from the arguments; onResume resets these three fields to null, false
     * and true once it has applied them.
     */
    private SearchData mapFocusPlace = null;
    private boolean mapFocusHighlight = false;
    private boolean mapFocusAnimation = false;

    private GLMapSurfaceView mapView = null;

    private static String presentName = "";

    /**
     * Static, assigned when the options menu is built; onItemClick checks it for null before it
     * hides the keyboard.
     */
    private static SearchBarView searchView;

    /**
     * Sub-units followed by places, rebuilt as a new Vector by prepareData; the menu adapter is
     * created over whichever vector exists when onCreateOptionsMenu runs.
     */
    Vector<SearchData> countryListDataVec;
    /**
     * The single selected sub-unit or place shown in the overlay; null means nothing is
     * highlighted and the overlay is hidden.
     */
    private static SearchData highlightedPlace;
    private static String highlightedCountry = "";


    /**
     * Taken from the arguments only when there is no saved instance state, defaulting to true;
     * otherwise the static value is kept.
     */
    private static boolean globeMode = true;

    @BindView(R.id.country_overlay_dropdown)
    CountryViewOverlay countryView;

    @BindView(R.id.loading_cities_view)
    LinearLayout loadingCitiesView;
    @BindView(R.id.loading_cities_text)
    TextView loadingCitiesText;

    private SmartBannerAdsHelper adHelper;

    /**
     * Preferences key for the one-time start toast shown from the layout listener in onStart.
     */
    private static String FIRST_MAP_START_PREF = "first_map_add_pref";
    /**
     * Per instance, so the search hint in update is built at most once for each fragment instance.
     */
    private boolean showSearchHint = true;
    /**
     * Static, so only the first onPause of the process clears it.
     */
    private static boolean firstTimeOpenend = true;


    /**
     * Kept so that the legend methods can look up their text views after onCreateView.
     */
    private View rootView;


    /**
     * Filled in onStart before prepareData runs, because prepareData iterates this array.
     */
    Country[] countries = null;

    /**
     * Focuses the map on a random sub unit and highlights it.
     */
    private void exploreRandomCountry() {
        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Explore Map");
        Country[] countries = PlacesBeenApp.getInstance().getCountries();
        Random randomGenerator = new Random();
        // nextInt returns 0 to length minus 1; an empty country array makes Random.nextInt throw.
        int country = randomGenerator.nextInt(countries.length);
        int subUnit = 0;
        // A sub-unit is drawn at random only when there are several, e.g. 3 sub-units give 0, 1 or
        // 2; otherwise index 0 is used.
        if (countries[country].getNrSubUnits() > 1)
            subUnit = randomGenerator.nextInt(countries[country].getNrSubUnits());

        SubUnit nextSU = countries[country].getSubUnit(subUnit);
        if (nextSU != null) {
            PlacesBeenApp.getInstance().getVisitedList().getSubUnitActivity(country, subUnit);
            mapView.focusOnSubUnit(country, subUnit);
            // The map highlight uses the random indices, while setInfo uses the indices stored in
            // the SubUnit itself; both pass activity 0.
            mapView.highlightPlace(new SubUnitSearchData(nextSU.getName(), country, subUnit, 0));
            setInfo(new SubUnitSearchData(nextSU.getName(), nextSU.getCountryIndex(), nextSU.getSubUnitIndex(), 0));
        }

    }


    /**
     * Shows the dialog that offers the sub unit update of a union.
     * @param subUnitName is the name of the subUnit.
     * @param union the union it belongs to
     */
    private void openSubUnitHint(String subUnitName, UnionDataHelper.UnionData union) {

        // The confirming button records the event and opens the CountryStateChoiseList screen; the
        // declining button only records an event.
        DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Union Update");
                Intent intent = new Intent(getActivity(), CountryStateChoiseList.class);
                startActivity(intent);
            }
        };

        DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Negative Union Update");
            }
        };

        // The dialog text is built from the clicked name and the union's sub-unit and preposition
        // names.
        DialogTools.SubUnitDialog(getActivity(), subUnitName, union.subUnitName, union.prepositionName,
                posListener, negListener).show();
    }


    /**
     * This method prepares the list of data that is needed to implement the search in terms of the text search at the top.
     */
    private void prepareData() {

        // The initial capacity is the number of countries; the vector grows as sub-units and
        // places are added.
        countryListDataVec = new Vector<SearchData>(countries.length);
        for (int countryI = 0; countryI < countries.length; countryI++) {

            for (int subUnitI = 0; subUnitI < countries[countryI].getNrSubUnits(); subUnitI++) {
                SubUnit subUnit = countries[countryI].getSubUnit(subUnitI);
                // Null sub-units are skipped, so they never appear as search results.
                if (subUnit == null) continue;
                countryListDataVec.addElement(new SubUnitSearchData(subUnit.getName(), subUnit.getCountryIndex(), subUnit.getSubUnitIndex(), 0));
            }
        }

        // Places are appended after all sub-units, so sub-units come first in the search list.
        countryListDataVec.addAll(PlacesDataHolder.getInstance().getAllPlaces());
        // The legend returns to world totals after each rebuild.
        updateLegend(null);
        // Invalidating the menu makes onCreateOptionsMenu run again and build a new adapter over
        // the vector that was just created.
        getActivity().invalidateOptionsMenu();
    }


    /**
     * This method reset the view to show the world.
     */
    private void resetToWorldActive() {
        // Clears the highlight and hides the overlay but leaves the camera where it is.
        highlightedPlace = null;
        countryView.setVisibility(View.GONE);
        mapView.highlightPlace(null);
    }

    private void setHighlightedSubUnitData(String country, int countryIndex, int subUnitIndex, int activity) {
        // If either index is -1, only the name is kept and highlightedPlace becomes null, e.g.
        // ("X", 3, -1, 0) stores "X" and null.
        if (countryIndex == -1 || subUnitIndex == -1) {
            highlightedCountry = country;
            highlightedPlace = null;
        } else {
            highlightedCountry = country;
            highlightedPlace = new SubUnitSearchData(country, countryIndex, subUnitIndex, activity);
        }
    }

    /**
     * The requested visibility is honoured only when a context exists and the device is connected;
     * otherwise the offline text is shown and the banner is forced visible, e.g. passing GONE
     * while offline still shows it.
     */
    private void setLoadingCitiesView(int visibility) {
        Context context = getContext();
        if(context != null && Utils.deviceConnected(getContext())) {
            // While the holder is in its time-out state, the banner shows the offline text even
            // though the device is connected.
            if (PlacesDataHolder.getInstance().inTimeOut()) {
                loadingCitiesText.setText(R.string.offline_text);
                loadingCitiesView.setVisibility(visibility);
            } else {
                loadingCitiesText.setText(R.string.loading_cities_text);
                loadingCitiesView.setVisibility(visibility);
            }
        }
        else {
            loadingCitiesText.setText(R.string.offline_text);
            loadingCitiesView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * This method takes care of showing the country list activity.
     * The result should be taken care of.
     */
    private void showCountryList() {
        Intent intent = new Intent(getActivity(), PlacesListActivity.class);
        // The result comes back in onActivityResult, which refreshes the map and clears the
        // overlay.
        startActivityForResult(intent, COUNTRY_LIST_ACTIVITY);
    }

    /**
     * This method marks the map as changed.
     */
    private void updateCountries() {
        // Only sets the static changed flag.
        setMapChanged(true);
    }


    private void updateLegenCities(int countryIndex, int subUnitIndex) {
        int been = 0;
        int lived = 0;
        int want = 0;

        // The -1 test runs first, so the array is never indexed with -1; world totals (country -1)
        // are also used for countries with a single sub-unit.
        if (countryIndex == -1 || PlacesBeenApp.getInstance().getCountries()[countryIndex].getNrSubUnits() == 1) {
            // Codes 101, 102 and 103 fill the visited, lived and want labels, the same codes the
            // activity analytics in onActivitySelection use.
            been = PlacesActivityList.getInstance().getNrPlaces(-1, 101);
            lived = PlacesActivityList.getInstance().getNrPlaces(-1, 102);
            want = PlacesActivityList.getInstance().getNrPlaces(-1, 103);
        } else {
            been = PlacesActivityList.getInstance().getNrPlaces(countryIndex, 101);
            lived = PlacesActivityList.getInstance().getNrPlaces(countryIndex, 102);
            want = PlacesActivityList.getInstance().getNrPlaces(countryIndex, 103);

        }
        RLLogger.d(TAG, "numbers: " + been + " " + lived + " " + want);
        ((TextView) rootView.findViewById(R.id.cities_text)).setText("Cities");
        ((TextView) rootView.findViewById(R.id.cities_been_text))
                .setText(String.format("%s (%d)", getResources().getString(R.string.visited_text), been));
        ((TextView) rootView.findViewById(R.id.cities_lived_text))
                .setText(String.format("%s (%d)", getResources().getString(R.string.lived_text), lived));
        ((TextView) rootView.findViewById(R.id.cities_want_text))
                .setText(String.format("%s (%d)", getResources().getString(R.string.want_text), want));
    }

    /**
     * Function to update the information shown in the legend about how many countries have been added for various attributes.
     */
    private void updateLegend(SearchData place) {
        // A null place shows world totals; otherwise the counts are scoped by the place's country
        // index.
        if (place != null) {
            updateLegendSubUnits(place.getCountryIdx(), place.getSubUnitIdx());
            updateLegenCities(place.getCountryIdx(), place.getSubUnitIdx());
        } else {
            updateLegendSubUnits(-1, -1);
            updateLegenCities(-1, -1);
        }

    }

    private void updateLegendSubUnits(int countryIndex, int subUnitIndex) {
        int been = 0;
        int lived = 0;
        int want = 0;

        // The label stays "Countries" unless a country with several sub-units is selected.
        String labelText = "Countries";
        CountriesVisitedList visitedList = PlacesBeenApp.getInstance().getVisitedList();
        RLLogger.d(TAG, "update legend after getVisitedList");
        // Short-circuit order keeps -1 from being used as an array index.
        if (countryIndex == -1 || PlacesBeenApp.getInstance().getCountries()[countryIndex].getNrSubUnits() == 1) {
            been = visitedList.getNumberOfCountries(101);
            lived = visitedList.getNumberOfCountries(102);
            want = visitedList.getNumberOfCountries(103);
        } else {
            RLLogger.d(TAG, "With subunits");
            UnionDataHelper.UnionData unionData = PlacesBeenApp.getInstance().getUnionDataHelper().getSubUnit(countryIndex);
            String subUnitName = unionData.subUnitName;
            // The union's sub-unit word is capitalised for the label, e.g. "states" becomes
            // "States".
            labelText = subUnitName.substring(0, 1).toUpperCase() + subUnitName.substring(1);
            been = visitedList.getNumberOfSubUnits(countryIndex, 101);
            lived = visitedList.getNumberOfSubUnits(countryIndex, 102);
            want = visitedList.getNumberOfSubUnits(countryIndex, 103);

        }
        RLLogger.d(TAG, "numbers: " + been + " " + lived + " " + want);
        ((TextView) rootView.findViewById(R.id.subunit_text)).setText(labelText);
        ((TextView) rootView.findViewById(R.id.been_text))
                .setText(String.format("%s (%d)", getResources().getString(R.string.visited_text), been));
        ((TextView) rootView.findViewById(R.id.lived_text))
                .setText(String.format("%s (%d)", getResources().getString(R.string.lived_text), lived));
        ((TextView) rootView.findViewById(R.id.want_text))
                .setText(String.format("%s (%d)", getResources().getString(R.string.want_text), want));
    }

    /**
     * This callback handles if the user has clicked on a country.
     *
     * @param countryIndex index of the country that was clicked.
     * @param subUnitIndex index of the subUnit that was clicked.
     * @param x            coordinate of the click.
     * @param y            coordinate of the click.
     */
    @Override
    public void countryClicked(int countryIndex, int subUnitIndex, float x, float y) {

        //Click on a country and that country is alrady highlighted then darkmap.
        if (highlightedPlace != null && (highlightedPlace instanceof SubUnitSearchData) && (highlightedPlace.getCountryIdx() == countryIndex) && (highlightedPlace.getSubUnitIdx() == subUnitIndex)) {
            // Tapping the sub-unit that is already highlighted toggles the highlight off.
            resetToWorldActive();
        } else {
            // countryIndex is used directly as an array index, so the map must report valid
            // indices.
            Country country = PlacesBeenApp.getInstance().getCountries()[countryIndex];
            SubUnit subUnit = country.getSubUnit(subUnitIndex);
            if (subUnit != null) {
                String cc = subUnit.getName();
                // The search data is taken with activity 0, and the overlay then reads the real
                // activity from the visited list in setInfo.
                SubUnitSearchData subSearchData = subUnit.getSearchData(0);
                setInfo(subSearchData);
                mapView.highlightPlace(subSearchData);
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Highlight Country", cc);
            }
        }

    }

    @Override
    public void nonInteractiveClick() {
        // Only logs; this fragment does no work for non-interactive clicks.
        RLLogger.d(TAG, "should not be called as it is used as interactive!");
    }

    /**
     * This callback is used to reset the country got again into non highlighted mode.
     */
    @Override
    public void oceanClicked() {
        // Ocean taps do nothing when no place is highlighted.
        if (highlightedPlace != null) {
            resetToWorldActive();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so any return from the list screen refreshes the map and
        // clears the overlay.
        if (requestCode == COUNTRY_LIST_ACTIVITY) {
            updateCountries();
            setInfo(null);
        }
    }

    /**
     * Function that is called when the user clicks one of the alternative countries or place types for a country or place.
     *
     * @param present_place is the currently shown subUnit or place.
     * @param newActivity   is the new value for this current location (or SubUnit) for which the new kind of flag should be applied.
     */
    @Override
    public void onActivitySelection(SearchData present_place, int newActivity) {

        if (present_place instanceof SubUnitSearchData) {
            // The new activity code is written for the sub-unit; codes other than 101, 102 and 103
            // are reported to analytics as a removal.
            PlacesBeenApp.getInstance().getVisitedList().updateVisitedCountry(present_place.getCountryIdx(), present_place.subUnitIdx, newActivity, true);
            if (newActivity == 101)
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Country Visited", present_place.getName());
            else if (newActivity == 102)
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Country Lived", present_place.getName());
            else if (newActivity == 103)
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Country Want", present_place.getName());
            else
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Remove Country", present_place.getName());

            // After a sub-unit changes, the overlay and map highlight are cleared and the legend
            // returns to world totals.
            updateCountries();
            setInfo(null);
            mapView.highlightPlace(null);
            setMapChanged(true);
            updateLegend(null);

        } else if (present_place instanceof PlaceSearchData) {
            PlaceSearchData placeSearchData = (PlaceSearchData) present_place;
            int countryIndex = placeSearchData.countryIdx;
            // The place's stored country and sub-unit pair is mapped to the index used by
            // PlaceActivityData; if either index is -1 the change is logged and dropped without
            // saving.
            int subUnitIndex = PlaceActivityData.getSubUnitIndex(placeSearchData.getCountryIdx(), placeSearchData.getSubUnitIdx());
            if (countryIndex == -1 || subUnitIndex == -1) {
                RLLogger.e(TAG, "Place is not in any subUnit?!");
                return;
            }
            PlaceActivityData placeActivityData = new PlaceActivityData(newActivity, countryIndex, subUnitIndex, placeSearchData.placeID);
            RLLogger.d(TAG, "update place acitivty: " + placeActivityData.getPlaceId() + " " + placeActivityData.getActivity());
            // The place's activity is saved through the singleton list, which is one of the
            // observables this fragment registers with in onResume.
            PlacesActivityList.getInstance().updatePlaceActivity(placeActivityData);
            if (newActivity == 101)
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Place Visited", placeSearchData.name);
            else if (newActivity == 102)

                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Place Lived", placeSearchData.name);
            else if (newActivity == 103)

                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Place Want", placeSearchData.name);
            else
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Remove Place", placeSearchData.name);
            // After a place changes, the map is marked changed and the highlight and overlay are
            // cleared.
            setMapChanged(true);
            resetToWorldActive();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.glmap_fragment, menu);


        // Relies on countryListDataVec having been built by prepareData, which onStart runs and
        // which itself forces the menu to be rebuilt.
        PlacesSearchArrayAdapter dataAdapter = new PlacesSearchArrayAdapter(
                this.getActivity(), R.layout.places_search_result, countryListDataVec, -1, -1, true);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem == null)
            RLLogger.d(TAG, "searchItem is null");

        // The action view of the search item is cast to SearchBarView and kept in the static
        // field.
        searchView = (SearchBarView) MenuItemCompat.getActionView(searchItem);

        if (searchView == null)
            RLLogger.d(TAG, "searchView is null");
        searchView.setAdapter(dataAdapter);

        // Picks from the dropdown are delivered to onItemClick.
        searchView.setOnItemClickListener(this);
        searchView.clearFocus();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_glmap, container, false);
        ButterKnife.bind(this, rootView);

        // Each focus argument is removed right after it is read; mapFocusAnimation defaults to
        // true when the key is absent.
        if (getArguments() != null) {
            mapFocusPlace = (SearchData) getArguments().getSerializable(MAP_FOCUS_PLACE);
            getArguments().remove(MAP_FOCUS_PLACE);
            mapFocusHighlight = getArguments().getBoolean(MAP_FOCUS_HIGHLIGHT, false);
            getArguments().remove(MAP_FOCUS_HIGHLIGHT);
            mapFocusAnimation = getArguments().getBoolean(MAP_FOCUS_ANIMATION, true);
            getArguments().remove(MAP_FOCUS_ANIMATION);
        }
        // Globe mode and map state are reset only on a fresh creation; when the fragment is
        // recreated from saved state, the static values carry over.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                globeMode = getArguments().getBoolean(MAP_GLOBE_MODE, true);
                getArguments().remove(MAP_GLOBE_MODE);
            } else {
                globeMode = true;
            }

            mapState = null;
        }

        setMapChanged(false);

        mapView = rootView.findViewById(R.id.gl_map_surface);
        mapView.setViewListener(this);
        countryView.setListener(this);
        countryView.setVisibility(View.GONE);
        // The host activity must be a BaseActivity, since the ad helper needs its purchase helper.
        InAppPurchaseUtil inAppPurchaseUtil = ((BaseActivity) getActivity()).getInAppPurchaseUtil();

        adHelper = new SmartBannerAdsHelper(getActivity(), (AdView) rootView.findViewById(R.id.adView), inAppPurchaseUtil);

        setHasOptionsMenu(true);

        // With a connection this hides the banner; offline it shows the offline text.
        setLoadingCitiesView(View.GONE);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwards destruction to the shared places holder singleton.
        PlacesDataHolder.getInstance().onDestroy();

    }

    /**
     * This method deals with the scenario that a user has selected a location from the drop-down menu that pops up at the top,
     * while he was searching for a place in the search field.
     *
     * @param parent   is the parent on which the click action has been applied.
     * @param view     is the view that was clicked.
     * @param position is the location of the view that is clicked.
     * @param id       is the id of the object that is clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The kind code decides the cast: 11101 is handled as a sub-unit, 11102 as a place, and
        // 11103 opens the suggestions screen.
        SearchData data = (SearchData) parent.getItemAtPosition(position);
        if (data.kind == 11101) {
            SubUnitSearchData subUnitData = (SubUnitSearchData) data;
            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Search Country");
            mapView.focusOnSubUnit(subUnitData.getCountryIdx(), subUnitData.getSubUnitIdx());
            mapView.highlightPlace(subUnitData);

        } else if (data.kind == 11102) {
            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Search Place");
            PlaceSearchData placeSearchData = (PlaceSearchData) data;
            // The place is registered with the holder as a forced render place before the map
            // focuses on it; the sub-unit highlight is then cleared.
            PlacesDataHolder.getInstance().addForcedRenderPlace(placeSearchData);
            mapView.focusOnPlace(placeSearchData);
            mapView.highlightPlace(null);

        } else if (data.kind == 11103) {
            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Search Missing");
            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Suggestions Opened");
            Intent intent = new Intent(getActivity(), SuggestionActivity.class);
            intent.putExtra(SuggestionActivity.KIND, SuggestionActivity.KIND_PLACE);
            startActivity(intent);

        }

        // Runs for every kind, so the overlay shows whatever entry was picked.
        setInfo(data);
        if (searchView != null) {
            // Hides the keyboard and empties the search box so that the dropdown closes after a
            // pick.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchView.getSearchWindowToken(), 0);
            searchView.setText("");
            searchView.clearFocus();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The explore item focuses on a random sub-unit; other items go to the default
            // handling.
            case R.id.action_explore:
                exploreRandomCountry();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // These four removals mirror the registrations in onResume, so update is not called while
        // the fragment is paused.
        PlacesBeenApp.getInstance().getVisitedList().deleteObserver(this);
        PlacesBeenApp.getInstance().getUnionDataHelper().deleteObserver(this);
        PlacesActivityList.getInstance().deleteObserver(this);
        PlacesDataHolder.getInstance().deleteObserver(this);

        // Both flags are cleared on the first pause and on any pause after a change.
        if (mapChanged || firstTimeOpenend) {
            firstTimeOpenend = false;
            setMapChanged(false);
        }
        // Saved into the static field so that the next onResume, in this instance or a new one,
        // restores the camera.
        mapState = mapView.getMapState();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The ad helper is told about the resume before the observers are registered.
        adHelper.onResume();

        PlacesBeenApp.getInstance().getVisitedList().addObserver(this);
        PlacesBeenApp.getInstance().getUnionDataHelper().addObserver(this);
        PlacesActivityList.getInstance().addObserver(this);
        PlacesDataHolder.getInstance().addObserver(this);

        // With no focus request and no highlight, the saved state is restored, or the map resets
        // to the world view.
        if (mapFocusPlace == null && highlightedPlace == null) {
            if (mapState != null) {
                mapView.setMapState(mapState);
            } else {
                mapView.resetView();
                resetToWorldActive();
            }
        } else {
            // A saved map state wins over the focus request and only re-applies the highlight,
            // e.g. after rotation the camera stays put.
            if (mapState != null) {
                mapView.setMapState(mapState);
                if (highlightedPlace != null)
                    mapView.highlightPlace(highlightedPlace);
            } else if (mapFocusHighlight || mapFocusPlace == null) {
                if (highlightedPlace != null) {
                    mapView.setFocusOnPlace(highlightedPlace, true);
                    mapView.highlightPlace(highlightedPlace);
                }
            } else {
                // Example: arguments with place P and highlight false give a null highlight in
                // onStart, so the camera goes to P using the requested animation and the overlay
                // is then cleared.
                mapView.setFocusOnPlace(mapFocusPlace, mapFocusAnimation);
            }

            RLLogger.d(TAG, "DDD before: " + highlightedPlace);

            // Syncs the overlay with whatever highlight remains after the focus step.
            if (highlightedPlace != null) {
                RLLogger.d(TAG, "DDD: setCountryInfo value: " + highlightedPlace.getCountryIdx());
                setInfo(highlightedPlace);
            } else {
                setInfo(null);
            }
            // The focus request is consumed, so later resumes take the first branch or the saved
            // state.
            mapFocusPlace = null;
            mapFocusHighlight = false;
            mapFocusAnimation = true;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Countries must be loaded before prepareData, which iterates them.
        countries = PlacesBeenApp.getInstance().getCountries();

        prepareData();
        // The highlight is decided only when the countries are ready; otherwise the static
        // highlight from earlier is kept.
        if (PlacesBeenApp.getInstance().countriesReady()) {
            if (mapFocusPlace == null) {
                highlightedPlace = null;
                highlightedCountry = "";
            } else if (mapFocusHighlight) {
                // A focus place is highlighted only when the highlight flag was given; in every
                // other case the highlight is cleared.
                highlightedPlace = mapFocusPlace;
            } else {
                highlightedPlace = null;
                highlightedCountry = "";
            }
        }

        ViewTreeObserver vto = mapView.getViewTreeObserver();
        try {
            // The listener runs after the next layout pass, when the action bar height is known,
            // and then removes itself so it runs only once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                            getActivity().getPackageName(), Context.MODE_PRIVATE);
                    // The toast appears only while the preference is still unset or true, and is
                    // switched off after it is shown.
                    boolean first_start = sharedPrefs.getBoolean(FIRST_MAP_START_PREF, true);
                    if (first_start) {
                        String message = getResources().getString(R.string.first_map_start_text);
                        int browserHeight = 0;
                        try {
                            // A missing support action bar is caught and reported, leaving the
                            // offset at 0.
                            browserHeight = ((AppCompatActivity) getActivity()).getSupportActionBar().getHeight();
                        } catch (NullPointerException nEx) {
                            PlacesBeenApp.getInstance().sendException(nEx, false);
                        }
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG);

                        // The toast sits one and a half action bar heights below the top, e.g. a
                        // height of 112 gives an offset of 168.
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (browserHeight * 1.5));
                        toast.show();

                        SharedPreferences.Editor appFirstTimeEdit = getActivity().getSharedPreferences(
                                getActivity().getPackageName(), Context.MODE_PRIVATE).edit();
                        appFirstTimeEdit.putBoolean(FIRST_MAP_START_PREF, false);
                        // commit writes synchronously and returns false on failure, which is only
                        // logged.
                        boolean write_res = appFirstTimeEdit.commit();
                        if (!write_res) {
                            RLLogger.e(TAG, "failed writing first map start pref");
                        }
                    }

                    // Overlay visibility is matched to the highlight after layout.
                    if (highlightedPlace == null) {
                        countryView.setVisibility(View.GONE);
                    } else {
                        countryView.setVisibility(View.VISIBLE);
                    }

                    try {
                        ViewTreeObserver obs = mapView.getViewTreeObserver();

                        // removeOnGlobalLayoutListener exists from API 16 onward; older devices
                        // use the deprecated removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                            obs.removeOnGlobalLayoutListener(this);
                        else
                            obs.removeGlobalOnLayoutListener(this);
                    } catch (NullPointerException nEx) {
                        RLLogger.e(TAG, nEx.toString());
                        PlacesBeenApp.getInstance().sendException(nEx, false);
                    }
                }
            });
        } catch (NullPointerException nEx) {
            RLLogger.e(TAG, nEx.toString());
            PlacesBeenApp.getInstance().sendException(nEx, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void placeClicked(PlaceSearchData placeSearchData) {
        // A place tap always clears the sub-unit highlight on the map.
        mapView.highlightPlace(null);
        // The place IDs are compared in a null-safe way; tapping the place that is already shown
        // hides the overlay, and tapping any other place shows it.
        if (highlightedPlace != null && (highlightedPlace instanceof PlaceSearchData)
                && (((PlaceSearchData) highlightedPlace).placeID == null
                        ? placeSearchData.placeID == null
                        : ((PlaceSearchData) highlightedPlace).placeID.equals(placeSearchData.placeID))) {
            setInfo(null);
        } else {
            setInfo(placeSearchData);
            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Highlight Place", placeSearchData.name);
        }
    }

    /**
     * Method that acts as a proxy to the PlaceDataHolder. If the requestPlacesFromLocationGrid method returns true, then the loader will set to visible.
     *
     * @param latitude   that is the center latitude coordinate.
     * @param longitude  that is the center longitude coordinate.
     * @param width      that is the width of the visible area.
     * @param height     that is the height of the visible area.
     */
    @Override
    public void requestPlacesFromLocation(float latitude, float longitude, float width, float height) {
        // The banner is shown only when the holder reports that a request was started.
        if (PlacesDataHolder.getInstance().requestPlacesFromLocationGrid(longitude, latitude, width, height)) {
            // Posted to the main looper because view changes must run on the UI thread and this
            // callback is not assumed to arrive there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setLoadingCitiesView(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Every highlight change for the overlay goes through here; it stores the place, then chooses
     * the overlay content by type.
     */
    public void setInfo(SearchData toDisplayPlace) {

        highlightedPlace = toDisplayPlace;
        if (highlightedPlace == null) {
            countryView.setVisibility(View.GONE);
        } else if (highlightedPlace instanceof PlaceSearchData) {
            ActivityData present_country_activity = PlacesActivityList.getInstance().getPlaceActivity(((PlaceSearchData) highlightedPlace).placeID);
            // With no stored activity for the place, the overlay is given the fixed value 104.
            if (present_country_activity == null) {
                countryView.setInfo(highlightedPlace, 104);

            } else {
                countryView.setInfo(highlightedPlace, present_country_activity.getActivity());
            }

            countryView.setVisibility(View.VISIBLE);
            countryView.highlightInfo(getActivity());


        } else if (highlightedPlace instanceof SubUnitSearchData)
        {
            RLLogger.d(TAG, "TESTIDX: highlightedPlace" + highlightedPlace.countryIdx + " " + highlightedPlace.subUnitIdx + " " + highlightedPlace.name);

            int countryIndex = highlightedPlace.getCountryIdx();
            int subUnitIndex = highlightedPlace.getSubUnitIdx();
            CountriesVisitedList visitedList = PlacesBeenApp.getInstance().getVisitedList();
            // The sub-unit's current activity comes from the visited list, so the overlay reflects
            // the latest saved choice.
            int present_country_activity = visitedList.getSubUnitActivity(countryIndex, subUnitIndex);
            countryView.setInfo(highlightedPlace, present_country_activity);
            countryView.setVisibility(View.VISIBLE);
            countryView.highlightInfo(getActivity());
            // Only sub-units get the extra state highlighting in the overlay.
            countryView.highlightStates(this.getActivity());

        }

    }

    public void setMapChanged(boolean mapChanged) {
        // Writes the static field, so the flag is shared by all instances.
        GLMapFragment.mapChanged = mapChanged;
    }


    /**
     * This method will dim the map when the user moves it and it was in the highlighted state for some country.
     */
    @Override
    public void translatedMap() {
        // Dragging the map drops any highlight.
        if (highlightedPlace != null)
            resetToWorldActive();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every notification refreshes the legend, the overlay and the map, whichever source sent
        // it.
        updateLegend(highlightedPlace);
        if (highlightedPlace != null)
            setInfo(highlightedPlace);
        mapView.dataChanged();

        // A union data change rebuilds the search list and the menu adapter.
        if(observable instanceof UnionDataHelper) {
            RLLogger.d(TAG, "update fomr UnionDataHelper");
            prepareData();
        }
        if (observable instanceof PlacesDataHolder) {
            // The hint appears once per instance, only when the last place count was 0 and no map
            // animation is running.
            if (showSearchHint && !mapView.runningAnimation() && PlacesDataHolder.getInstance().getLastCount() == 0) {
                ShowcaseView searchHint = new ShowcaseView.Builder(getActivity())
                        .withMaterialShowcase()
                        .setTarget(Target.NONE)
                        .setStyle(R.style.RLShowCaseTheme)
                        .setContentTitle("Can't find city?")
                        .setContentText("Use the search function on top, in case you can't find the place you are looking for.")
                        .build();
                searchHint.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
                searchHint.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
                searchHint.setShouldCentreText(true);
                showSearchHint = false;
            }
            // The holder's notifications are expected to carry a Boolean; a null payload would
            // throw when unboxed. The value is only logged.
            boolean stillLoading = (Boolean) data;
            RLLogger.d(TAG, "TESTIOS: stillLoading: " + stillLoading);
            // Banner visibility follows whether the holder is still busy with a location search.
            if (!PlacesDataHolder.getInstance().isBusyWithLocationSearch()) {
                setLoadingCitiesView(View.GONE);
            } else {
                setLoadingCitiesView(View.VISIBLE);
            }
        }
    }
}
