package com.norvator.countriesbeen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The list of the user's countries: a page with every country, then one page per country with
 * state data, listing its sub-units. The map starts it for a result and redraws on return.
 */
public class PlacesListActivity extends BaseActivity {
    private static String ANALYTICS_CATEGORY = "PlacesListActivity";

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.adView) AdView adView;

    private SmartBannerAdsHelper adsHelper;

    @Override
    protected Fragment getMainFragment() {
        return new PlaceholderFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.activity_places_list;
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.places_list_title);
        adsHelper = new SmartBannerAdsHelper(this, adView, getInAppPurchaseUtil());
    }

    @Override
    protected void onStart() {
        super.onStart();
        PlacesBeenApp.getInstance().sendScreenView(ANALYTICS_CATEGORY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adsHelper.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pager over the union list: position 0 (World) lists the countries, the others show a
     * SubUnitListFragment of that country. The pages are fixed when the view is made.
     */
    public static class PlaceholderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_places_list, container, false);
            final List<String> titles = new ArrayList<>();
            final List<Integer> indices = new ArrayList<>();
            UnionDataHelper helper = PlacesBeenApp.getInstance().getUnionDataHelper();
            synchronized (helper.unionData) {
                for (UnionDataHelper.UnionData data : helper.unionData) {
                    titles.add(data.spinnerText);
                    indices.add(data.index);
                }
            }
            if (titles.isEmpty()) {
                titles.add("World");
                indices.add(-1);
            }
            ViewPager pager = (ViewPager) rootView.findViewById(R.id.places_pager);
            pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    if (indices.get(position) < 0) {
                        return new CountryListFragment();
                    }
                    SubUnitListFragment fragment = new SubUnitListFragment();
                    Bundle args = new Bundle();
                    args.putInt(SubUnitListFragment.COUNTRY_IDX, indices.get(position));
                    fragment.setArguments(args);
                    return fragment;
                }

                @Override
                public int getCount() {
                    return titles.size();
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return titles.get(position);
                }
            });
            return rootView;
        }
    }

    /**
     * Every country with its been/lived/want boxes, by name.
     */
    public static class CountryListFragment extends Fragment implements CountryView.CountryViewListener, Observer {
        private CountriesViewAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listView = new ListView(getContext());
            adapter = new CountriesViewAdapter(getContext());
            adapter.setListener(this);
            listView.setAdapter(adapter);
            updateList();
            return listView;
        }

        private void updateList() {
            Country[] countries = PlacesBeenApp.getInstance().getCountries();
            CountriesVisitedList visitedList = PlacesBeenApp.getInstance().getVisitedList();
            List<ListData> rows = new ArrayList<>();
            for (int i = 0; i < countries.length; i++) {
                SubUnit country = countries[i].getSubUnit(0);
                if (country != null) {
                    rows.add(new ListData(country.getSearchData(0), visitedList.getSubUnitActivity(i, 0)));
                }
            }
            adapter.setData(rows, ListData.getNameComparator());
        }

        @Override
        public void onResume() {
            super.onResume();
            PlacesBeenApp.getInstance().getVisitedList().addObserver(this);
            PlacesBeenApp.getInstance().getUnionDataHelper().addObserver(this);
            updateList();
        }

        @Override
        public void onPause() {
            super.onPause();
            PlacesBeenApp.getInstance().getVisitedList().deleteObserver(this);
            PlacesBeenApp.getInstance().getUnionDataHelper().deleteObserver(this);
        }

        @Override
        public void onActivitySelection(SearchData searchData, int activityID) {
            if (searchData instanceof SubUnitSearchData) {
                PlacesBeenApp.getInstance().getVisitedList().updateVisitedCountry(searchData.getCountryIdx(), searchData.getSubUnitIdx(), activityID, true);
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Country Activity " + activityID, searchData.getName());
            }
        }

        @Override
        public void update(Observable observable, Object o) {
            updateList();
        }
    }
}
