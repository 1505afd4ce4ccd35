/*
 * The main map screen with its navigation drawer, where each drawer item first records an
 * analytics event under one category and then acts on it. Sign-in and sign-out both go through
 * LoginActivity with ACTION_START_ACTIVITY set to false. The delete-account flow reuses logout, so
 * the DID_LOGOUT flag and the trip to the login screen are the same either way. The remove-ads
 * dialog owns a button that is handed both to the billing setup and to the purchase flow.
 */
package com.norvator.countriesbeen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;

/**
 * The main screen after login: the globe (GLMapFragment, given the intent extras as arguments)
 * with a toolbar and a navigation drawer for the stats, sharing, ads, rating, credits and account.
 */
public class GLMapActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    static final String TAG = "PB-GLMapActivity";
    /**
     * The category for every analytics event sent from this screen, including those sent from the
     * dialog listeners.
     */
    private static final String ANALYTICS_CATEGORY = "GLMapActivity";

    @BindView(R.id.drawer_layout_test) DrawerLayout drawerLayout;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.navigation) NavigationView navigationView;

    /**
     * A new GLMapFragment is created on every call; none is cached here.
     */
    @Override
    protected Fragment getMainFragment() {
        return new GLMapFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, ahead of anything the base class does there.
        layoutId = R.layout.activity_glmap;
        super.onCreate(savedInstanceState);
        // Binding comes after super.onCreate, so the drawer, toolbar and navigation views are
        // looked up after the base class has run.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        // The toggle links the drawer to the toolbar's menu icon, and syncState makes the icon
        // match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        SmartBannerAdsHelper.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, because coming back from LoginActivity can change useFirebase
        // and with it whether the item should read login or logout.
        navigationView.getMenu().findItem(R.id.nav_login)
                .setTitle(PlacesBeenApp.getInstance().useFirebase() ? R.string.nav_logout : R.string.nav_login);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
        else super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes for any item, including ids the switch does not handle, which then
        // return false.
        drawerLayout.closeDrawer(GravityCompat.START);
        PlacesBeenApp app = PlacesBeenApp.getInstance();
        switch (item.getItemId()) {
            case R.id.nav_stats:
                app.sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_OPEN_STATS);
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.nav_share_map:
                app.sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_MAP_PUBLISH);
                shareMap();
                return true;
            case R.id.nav_remove_ads:
                app.sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_OPEN_REMOVE_ADS);
                showRemoveAds();
                return true;
            case R.id.nav_rate_app:
                app.sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_RATE_APP);
                showRateApp();
                return true;
            case R.id.nav_credits:
                app.sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_CREDITS);
                startActivity(new Intent(this, Credits.class));
                return true;
            case R.id.nav_login:
                // When useFirebase is true the item reads logout, matching the title set in
                // onResume.
                if (app.useFirebase()) {
                    app.sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_PRESSED_LOGOUT);
                    logout();
                } else {
                    // A guest signs in on the login screen, which then returns here.
                    app.sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_PRESSED_LOGIN);
                    startActivity(new Intent(this, LoginActivity.class).putExtra(LoginActivity.ACTION_START_ACTIVITY, false));
                }
                return true;
            case R.id.nav_delete_user:
                app.sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_DELETE_USER);
                showDeleteUser();
                return true;
        }
        return false;
    }

    /**
     * Signs out on the login screen, which returns here once the user signs in again or goes on as
     * guest. DID_LOGOUT tells the stats screen to go back to the world view.
     */
    private void logout() {
        // commit writes synchronously, so the flag is stored before LoginActivity starts; a failed
        // write is only logged and the logout goes ahead.
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean(MyAppPreferences.DID_LOGOUT, true);
        if (!editor.commit()) RLLogger.e(TAG, "failed writing:  " + MyAppPreferences.DID_LOGOUT);
        startActivity(new Intent(this, LoginActivity.class)
                .putExtra(LoginActivity.ACTION_LOGOUT, true)
                .putExtra(LoginActivity.ACTION_START_ACTIVITY, false));
    }

    /**
     * Renders the world map into the share layout and hands the image and the visited phrase to
     * the apps that can share it.
     */
    private void shareMap() {
        PlacesBeenApp app = PlacesBeenApp.getInstance();
        // The same -1 is passed to getMapImage, createShareImage and getVisitedPhrase, so the
        // image and the text describe the same map.
        Bitmap map = app.getMapImage(-1);
        Uri uri = null;
        if (map != null) {
            View shareView = getLayoutInflater().inflate(R.layout.share_map_image, null);
            uri = app.getShareMapURI(app.createShareImage(map, shareView, getString(R.string.share_map_title), -1));
        }
        // uri stays null both when no map image is returned and when no share URI can be made for
        // the image; either case shows a toast and shares nothing.
        if (uri == null) {
            Toast.makeText(this, R.string.share_map_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, app.getVisitedPhrase(-1, getString(R.string.share_map_visited_text), getString(R.string.share_map_type), true))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.nav_share_map)));
    }

    /**
     * The buy button shows the price once billing has answered; a purchase hides the banner.
     */
    private void showRemoveAds() {
        final Button buyButton = new Button(this);
        buyButton.setText(R.string.remove_ads_price_loading);
        // Declared final so the button's click listener can dismiss the dialog before the purchase
        // starts.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.nav_remove_ads)
                .setMessage(R.string.remove_ads_message)
                .setView(buyButton)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only activated once the price has been read.
                if (!buyButton.isActivated()) return;
                dialog.dismiss();
                // The same InAppPurchaseUtil instance that setup runs on below also runs the
                // purchase flow.
                getInAppPurchaseUtil().launchPurchaseFlow(new InAppPurchaseUtil.AdsRemovedListener() {
                    @Override
                    public void adsRemoved(boolean removed) {
                        View adView = findViewById(R.id.adView);
                        // The banner is hidden only when the purchase reports removed and the
                        // layout has an ad view.
                        if (removed && adView != null) adView.setVisibility(View.GONE);
                    }

                    @Override
                    public void error(String s, int errorCode) {
                        // A failed purchase is only logged; the dialog is already gone and the
                        // banner stays.
                        RLLogger.e(TAG, "remove ads failed: " + errorCode + " " + s);
                    }
                });
            }
        });
        dialog.show();
        // Setup starts after the dialog is shown, with the button already in the dialog's view.
        getInAppPurchaseUtil().startSetup(buyButton);
    }

    private void showRateApp() {
        // A single listener serves all three buttons and tells them apart by which.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_RATE_APP_POS);
                    try {
                        // The market URI only opens when an installed app handles it; otherwise
                        // ActivityNotFoundException is caught and logged.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        RLLogger.e(TAG, "no store app: " + e);
                    }
                } else {
                    // Neutral and negative presses record separate events; any button other than
                    // positive or neutral counts as negative.
                    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, which == DialogInterface.BUTTON_NEUTRAL
                            ? PlacesBeenApp.ANALYTICS_EVENT_RATE_APP_NEU : PlacesBeenApp.ANALYTICS_EVENT_RATE_APP_NEG);
                }
            }
        };
        // The same listener is passed for all three buttons of the rate dialog.
        DialogTools.RateAppDialog(this, listener, listener, listener).show();
    }

    /**
     * Deletes the user's data online (when signed in) and on the device, then signs out.
     */
    private void showDeleteUser() {
        DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlacesBeenApp app = PlacesBeenApp.getInstance();
                app.sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_DELETE_USER_POSITIVE);
                // Online data is deleted only while useFirebase is true, with the account itself
                // removed last after the user, union, visited and places data.
                if (app.useFirebase()) {
                    app.getFirebaseLogin().firebaseDeleteUserData();
                    app.getUnionDataHelper().deleteAllDataEverywhere();
                    app.getVisitedList().deleteAllDataEverywhere();
                    PlacesActivityList.getInstance().deleteAllDataEverywhere();
                    app.getFirebaseLogin().deleteUser();
                }
                // Local data is deleted whether or not the user was signed in, then logout sets
                // DID_LOGOUT and opens the login screen.
                app.deleteLocalSavedData();
                logout();
            }
        };
        DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only records the event; nothing is deleted.
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, PlacesBeenApp.ANALYTICS_EVENT_DELETE_USER_NEGATIVE);
            }
        };
        DialogTools.DeleteUserDialog(this, posListener, negListener).show();
    }
}
