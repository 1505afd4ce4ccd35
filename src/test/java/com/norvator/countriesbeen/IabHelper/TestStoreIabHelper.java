package com.norvator.countriesbeen.IabHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.List;

/** Test-only billing answer, paid: a store listing the product at a price, which sells it and then owns it. */
public class TestStoreIabHelper extends IabHelper {
    private boolean owned;

    public TestStoreIabHelper(Context context) {
        super(context, "");
        startSetup(result -> { });
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "OK"), new Inventory() {
            @Override
            public boolean hasPurchase(String sku) {
                return owned;
            }

            @Override
            public SkuDetails getSkuDetails(String sku) {
                return new SkuDetails("1,99 €");
            }
        }));
    }

    @Override
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        owned = true;
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "OK"), new Purchase(sku));
    }
}
