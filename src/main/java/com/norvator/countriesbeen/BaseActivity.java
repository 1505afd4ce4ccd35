package com.norvator.countriesbeen;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Base of the screens that show one main fragment in the view R.id.container of layoutId. The
 * fragment gets the intent extras as its arguments. Until the countries are loaded a
 * LoadingFragment is shown instead and showMenu stays false.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected int layoutId;
    protected boolean showMenu = false;
    private InAppPurchaseUtil inAppPurchaseUtil;

    protected abstract Fragment getMainFragment();

    public InAppPurchaseUtil getInAppPurchaseUtil() {
        return inAppPurchaseUtil;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        inAppPurchaseUtil = new InAppPurchaseUtil(this);

        final PlacesBeenApp app = PlacesBeenApp.getInstance();
        if (app.countriesReady()) {
            showMenu = true;
            // A recreated activity gets its fragments back from the fragment manager.
            if (savedInstanceState == null) showFragment(getMainFragment(), true);
            return;
        }
        // The main fragments read the countries on the main thread, which would block while they
        // load, so the wait runs on its own thread.
        showFragment(new LoadingFragment(), false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.waitForCountriesLoaded();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;
                        showFragment(getMainFragment(), true);
                        showMenu = true;
                        invalidateOptionsMenu();
                    }
                });
            }
        }).start();
    }

    private void showFragment(Fragment fragment, boolean withExtras) {
        if (withExtras && getIntent().getExtras() != null)
            fragment.setArguments(new Bundle(getIntent().getExtras()));
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results go to the billing helper, everything else to the fragments.
        if (inAppPurchaseUtil == null || !inAppPurchaseUtil.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (inAppPurchaseUtil != null) inAppPurchaseUtil.onDestroy();
    }
}
