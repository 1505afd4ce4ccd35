package com.norvator.countriesbeen;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;

/**
 * The places list screen: nothing in the app starts it (GLMapFragment.showCountryList is never
 * called). It holds what its view binding sets and shows a country's SubUnitListFragment.
 */
public class PlacesListActivity extends BaseActivity {
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.adView) AdView adView;

    @Override
    protected Fragment getMainFragment() {
        return new SubUnitListFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.activity_places_list;
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
    }
}
