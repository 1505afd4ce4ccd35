/*
 * Makes every purchase succeed at once and from then on reports the product as owned. Inventory
 * queries still go through the parent's flow for the listing details, but the purchase check
 * answers from one flag, for any SKU, and the purchase flow sets that flag.
 */
package com.norvator.countriesbeen.IabHelper;

import android.app.Activity;
import android.content.Context;
import java.util.List;

/** Test-only billing answer, paid: the stand-in's store and listings, but the product sells and is then owned. */
public class TestStoreIabHelper extends IabHelper {
    private boolean owned;

    public TestStoreIabHelper(Context context) {
        super(context, "");
        startSetup(result -> { });
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        super.queryInventoryAsync(querySkuDetails, moreSkus, (result, listed) -> listener.onQueryInventoryFinished(result, new Inventory() {
            @Override
            public boolean hasPurchase(String sku) {
                return owned;
            }

            @Override
            public SkuDetails getSkuDetails(String sku) {
                return listed.getSkuDetails(sku);
            }
        }));
    }

    @Override
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // The flag is set before the listener runs, so a query made from inside the callback
        // already sees the product as owned.
        owned = true;
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "OK"), new Purchase(sku));
    }
}
