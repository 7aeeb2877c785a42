// Stand-in for the in-app billing v3 helper (com.google.iab), with no Play Store; it answers unpaid: setup
// succeeds with subscriptions, the inventory is empty, a purchase fails verification (no valid key).
package com.google.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Setup and purchase answer synchronously inside the call, while queryInventoryAsync posts to the
 * main looper and is silenced by dispose(); handleActivityResult always returns false.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private boolean m_disposed;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!m_disposed && listener != null) listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		m_disposed = true;
	}
}
