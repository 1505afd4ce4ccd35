package com.norvator.countriesbeen;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * Runs the banner of a screen: it stays empty until the billing helper answers, is hidden when
 * the remove-ads product is owned and loads an ad otherwise. A null AdView is allowed.
 */
public class SmartBannerAdsHelper {
    static final String TAG = "PB-SmartBannerAdsHelper";
    private static boolean initialized = false;

    private final AdView adView;
    private final InAppPurchaseUtil inAppPurchaseUtil;
    private boolean adLoaded = false;

    public static void init(Context context) {
        if (!initialized) {
            MobileAds.initialize(context.getApplicationContext());
            initialized = true;
        }
    }

    public SmartBannerAdsHelper(Context context, AdView adView, InAppPurchaseUtil inAppPurchaseUtil) {
        this.adView = adView;
        this.inAppPurchaseUtil = inAppPurchaseUtil;
        checkAdsRemoved();
    }

    public void onResume() {
        if (adView == null) return;
        adView.resume();
        // The product may have been bought while the screen was in the background.
        checkAdsRemoved();
    }

    private void checkAdsRemoved() {
        if (adView == null) return;
        if (inAppPurchaseUtil == null) {
            loadAd();
            return;
        }
        inAppPurchaseUtil.hasRemoveAds(new InAppPurchaseUtil.HasAdsRemovedListener() {
            @Override
            public void adsRemoved(boolean removed) {
                if (removed) {
                    adView.setVisibility(View.GONE);
                } else {
                    adView.setVisibility(View.VISIBLE);
                    loadAd();
                }
            }

            @Override
            public void error(String s, int errorCode) {
                // Without an answer the purchase is unproven, so a shown banner gets its ad.
                RLLogger.d(TAG, "billing error " + errorCode + ": " + s);
                if (adView.getVisibility() == View.VISIBLE) loadAd();
            }
        });
    }

    private void loadAd() {
        if (adView != null && !adLoaded) {
            adLoaded = true;
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
