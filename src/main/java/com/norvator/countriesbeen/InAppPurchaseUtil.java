/*
 * Wraps an IabHelper to check ownership of, price and buy the single remove-ads product named by
 * SKU_NO_ADS. Each public entry point first runs the helper's asynchronous setup when isSetupDone
 * is false, then continues from the setup callback. hasRemoveAds reports ownership through a
 * HasAdsRemovedListener. startSetup writes the product price onto a button, and launchPurchaseFlow
 * buys the product and reports through an AdsRemovedListener. The hosting activity must forward
 * activity results to handleActivityResult and call onDestroy to dispose the helper, after which
 * iabHelper is null.
 */
package com.norvator.countriesbeen;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Toast;

import com.norvator.countriesbeen.IabHelper.IabHelper;
import com.norvator.countriesbeen.IabHelper.IabResult;
import com.norvator.countriesbeen.IabHelper.Inventory;
import com.norvator.countriesbeen.IabHelper.Purchase;
import com.norvator.countriesbeen.IabHelper.SkuDetails;

import java.util.Vector;

public class InAppPurchaseUtil {
    private static String ANALYTICS_CATEGORY = "InAppPurchaseUtil";

    /**
     * Receives the outcome of hasRemoveAds: either ownership of the product, or the error message
     * and response code; the code is -1 when the helper was not ready for a query.
     */
    public interface HasAdsRemovedListener{
        void adsRemoved(boolean removed);
        void error(String s, int errorCode);
    }

    /**
     * Receives the outcome of launchPurchaseFlow; adsRemoved is only ever called with true, after
     * a purchase of SKU_NO_ADS succeeds.
     */
    public interface AdsRemovedListener{
        void adsRemoved(boolean removed);
        void error(String s, int errorCode);
    }
    static final String TAG = "InAppPurchaseUtil";

    private Activity activity;
    
    /**
     * Product id that is looked up in the inventory, priced on the buy button and passed to the
     * purchase flow.
     */
    private static String SKU_NO_ADS = "countriesbeen_remove_ads";
    private IabHelper iabHelper;

    public InAppPurchaseUtil(Activity a) {
        activity = a;
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // compute your public key and store it in base64EncodedPublicKey
        iabHelper = new IabHelper(activity, base64EncodedPublicKey);
    }

    /**
     * Returns false once onDestroy has cleared the helper; otherwise returns whatever the helper
     * reports about this result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        if(iabHelper == null){
            return false;
        }
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
    private void startInventoryQuery(IabHelper.QueryInventoryFinishedListener mGotInventoryListener,
                                      final HasAdsRemovedListener listener){
        // No query starts while setup is incomplete or another helper operation is running; the
        // listener gets code -1 with both flags in the message, e.g. "iabHelper not setup: true
        // true" when setup is done but an operation is still busy.
        if(!iabHelper.isSetupDone() || iabHelper.isAsyncInProgress()) {
            listener.error("iabHelper not setup: " + iabHelper.isSetupDone() + " "+
                    iabHelper.isAsyncInProgress(), -1);
            return;
        }
        iabHelper.queryInventoryAsync(mGotInventoryListener);
    }

    public void hasRemoveAds(final HasAdsRemovedListener listener){
        IabHelper.QueryInventoryFinishedListener
                mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // A failed query passes the helper's message and response code straight through to
                // the listener.
                if (result.isFailure()) {
                    // handle error
                    RLLogger.e(TAG, "failure in IabHelper: " + result.getMessage());
                    listener.error(result.getMessage(), result.getResponse());
                }
                else {
                    // Ownership is read from the returned inventory: a purchase record for
                    // SKU_NO_ADS counts as ads removed.
                    boolean hasAds = inventory.hasPurchase(SKU_NO_ADS);
                    listener.adsRemoved(hasAds);
                }
            }
        };
        if(!iabHelper.isSetupDone()){
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // A setup failure is only logged here; the query is still attempted, and the
                    // readiness check in startInventoryQuery decides whether the listener gets an
                    // error instead.
                    if (!result.isSuccess()) {
                        RLLogger.e(TAG, "Problem setting up In-app Billing: " + result);
                    }
                    startInventoryQuery(mGotInventoryListener, listener);
                }
            });
        } else{
            startInventoryQuery(mGotInventoryListener, listener);

        }
    }

    /**
     * Fills buyButton with the price of SKU_NO_ADS; when the helper is not ready or is busy, it
     * returns without a callback and leaves the button unchanged.
     */
    private void startInventoryQueryAsync(final Button buyButton){
        if(!iabHelper.isSetupDone() || iabHelper.isAsyncInProgress()) {
            return;
        }
        IabHelper.QueryInventoryFinishedListener
                mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    // Failure is shown only through the button text and setActivated(false); the
                    // button is not disabled.
                    buyButton.setText("Google Play Error");
                    buyButton.setActivated(false);
                }
                else {
                    SkuDetails sku = inventory.getSkuDetails(SKU_NO_ADS);
                    if(sku != null) {
                        String priceText = sku.getPrice();
                        buyButton.setText(priceText);
                        buyButton.setActivated(true);
                    }
                    else{
                        buyButton.setText("Google Play Error");
                        buyButton.setActivated(false);
                    }
                }
            }
        };

        // Passing true with a list holding only SKU_NO_ADS makes the query include details for
        // that product, which the callback reads with getSkuDetails.
        Vector<String> text = new Vector<String>();
        text.add(SKU_NO_ADS);
        iabHelper.queryInventoryAsync(true, text, mGotInventoryListener);
    }

    public void startSetup(final Button buyButton) {

        IabHelper.OnIabSetupFinishedListener mSetupFinishedListener =
                new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        // On setup failure the user sees a centered toast, and no price query
                        // follows, so the button keeps its old text.
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Toast toast = Toast.makeText(activity,
                                    "Can't connect to Google Play!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                        startInventoryQueryAsync(buyButton);
                    }
                };
        if(!iabHelper.isSetupDone()){
            iabHelper.startSetup(mSetupFinishedListener);
        }
        else{
            startInventoryQueryAsync(buyButton);
        }
    }

    /**
     * After this, handleActivityResult returns false; the other methods use iabHelper without a
     * null check, so they must not be called after onDestroy.
     */
    public void onDestroy(){
        if (iabHelper != null) iabHelper.dispose();
        iabHelper = null;
    }

    public void launchPurchaseFlow(final AdsRemovedListener listener) {
        // Each attempt is logged to analytics as a start event, and the callback then logs either
        // a fail or a success event.
        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY,
                "InAppPurchase Flow Start");
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    // Oh noes!
                    Toast toast = Toast.makeText(activity,
                            "Removing Ads Failed!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY,
                            "InAppPurchase Flow Fail", result.toString());
                    listener.error(result.getMessage(), result.getResponse());
                } else if (purchase.getSku().equals(SKU_NO_ADS)) {
                    Toast toast = Toast.makeText(activity,
                            "Removing Ads Successful!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY,
                            "InAppPurchase Flow Success");
                    listener.adsRemoved(true);
                } 
            }
        };

        // If the helper throws IllegalStateException instead of starting the flow, the user gets a
        // retry toast and the exception goes to sendException; the listener is not called in this
        // case.
        try {
            iabHelper.launchPurchaseFlow(activity,
                    SKU_NO_ADS, 10001, mPurchaseFinishedListener, "countriesbeen-extra-data");
        }catch (IllegalStateException e){
            Toast toast = Toast.makeText(activity,
                    "Problem occured, please try again!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            PlacesBeenApp.getInstance().sendException(e, false);
        }
    }

}
