// Stand-in for the in-app billing helper (Google Play billing): always unpaid; setup works, nothing is owned, buying fails.
package com.norvator.countriesbeen.IabHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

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

	/** Answers on the main looper with an empty inventory: nothing owned and, with no store, no listings. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		startAsync("refresh inventory");
		post(new Runnable() {
			@Override
			public void run() {
				asyncOperation = null;
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	/** There is no store to buy from: the listener is told at once that billing is unavailable. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		startAsync("launchPurchaseFlow");
		asyncOperation = null;
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
	}

	/** No purchase screen is ever started, so no result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		setupDone = false;
	}
}
