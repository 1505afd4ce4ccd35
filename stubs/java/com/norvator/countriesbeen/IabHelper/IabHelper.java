// Stand-in for the in-app billing helper (Google Play billing): always unpaid; setup works, products are listed, nothing is owned, no purchase is made.
package com.norvator.countriesbeen.IabHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/** The one listing price the stand-in store shows. */
	private static final String PRICE = "US$1.99";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private boolean setupDone;
	private String asyncOperation;

	public IabHelper(Context context, String base64PublicKey) {
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	public boolean isAsyncInProgress() {
		return asyncOperation != null;
	}

	private void startAsync(String operation) {
		if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		if (asyncOperation != null)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
		asyncOperation = operation;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		setupDone = true;
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/** Answers on the main looper: nothing owned; with querySkuDetails, a listing for each of moreSkus. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		startAsync("refresh inventory");
		final Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null)
			for (String sku : moreSkus) inventory.listings.put(sku, new SkuDetails(PRICE));
		post(new Runnable() {
			@Override
			public void run() {
				asyncOperation = null;
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/** No purchase is made: the flow ends on the main looper as a store's does when the user cancels it. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		startAsync("launchPurchaseFlow");
		post(new Runnable() {
			@Override
			public void run() {
				asyncOperation = null;
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
			}
		});
	}

	/** No purchase screen is ever started, so no result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		setupDone = false;
	}
}
