/*
 * Singleton that keeps a two-slot ring of ad views so that an ad starts loading before it is
 * handed out. setContext must come first: it creates slot 0 and starts loading it. Each
 * getFreshAdd returns the ad at freshIdx, advances the index modulo 2, and replaces the other slot
 * with a new loading ad whose id equals its slot.
 */
package com.norvator.countriesbeen;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

public class NativeAdFactory {
    final static String TAG = "PB-PlacesDataHolder";

    //Singleton stuff
    private static NativeAdFactory ourInstance = new NativeAdFactory();
    public static NativeAdFactory getInstance() {
        return ourInstance;
    }

    // Private variables
    private Context context = null;
    private final int ADS_BUFFER_SIZE = 2;
    private int freshIdx = 0;
    private NativeExpressAdView[] nativeAdViews = new NativeExpressAdView[ADS_BUFFER_SIZE];

    private NativeAdFactory() {
        freshIdx = 0;
    }

    // Initialization and clear
    public void setContext(Context context) {
        this.context = context;
        freshIdx = 0;
        // createAdd reads context, so the context is stored before this call.
        nativeAdViews[freshIdx] = createAdd();
        nativeAdViews[freshIdx].setId(freshIdx);
    }

    private NativeExpressAdView createAdd() {
        NativeExpressAdView addView = new NativeExpressAdView(context);

        AdRequest request = new AdRequest.Builder()
                .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                .build();

        // AdSize takes width and height in dp.
        AdSize adSize = new AdSize(380, 140);

        addView.setAdSize(adSize);
        addView.setAdUnitId("AD_UNIT_ID_PLACEHOLDER");
        addView.loadAd(request);
        return addView;
    }

    public NativeExpressAdView getFreshAdd() {
        // Provide the currently loaded add
        int idxToReturn = freshIdx;

        // Update the index
        freshIdx = ++freshIdx%ADS_BUFFER_SIZE;

        // Trash and replace the last one
        nativeAdViews[freshIdx] = null;
        // Trace: freshIdx 0 returns slot 0 and refills slot 1; the next call returns slot 1 and
        // refills slot 0.
        nativeAdViews[freshIdx] = createAdd();
        nativeAdViews[freshIdx].setId(freshIdx);

        // Return the previously loaded one
        RLLogger.d(TAG, "TESTAD: return idx: " + idxToReturn + " freshIdx: " + freshIdx);
        // This view has been loading since the previous call or since setContext.
        return nativeAdViews[idxToReturn];
    }
}
