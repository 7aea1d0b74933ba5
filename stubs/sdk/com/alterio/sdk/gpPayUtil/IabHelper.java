// Stand-in for Google Play in-app billing (billing), which cannot be had here: a purchase reports response 3 (billing unavailable) unless a test's own call to IabHelper.payNextPurchase() made the next one paid.
package com.alterio.sdk.gpPayUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	/** What the store holds bought and not yet consumed, by sku; it outlives a helper. */
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	private static boolean payNext;
	private final Context context;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
	}

	/** For tests only: the next purchase succeeds. */
	public static void payNextPurchase() {
		payNext = true;
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		synchronized (owned) {
			if (owned.containsKey(sku)) {
				listener.onIabPurchaseFinished(new IabResult(7, "Item already owned."), null);
				return;
			}
			if (!payNext) {
				listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable."), null);
				return;
			}
			payNext = false;
			Purchase purchase = new Purchase(context.getPackageName(), sku, payload);
			owned.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(0, "Success."), purchase);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		synchronized (owned) {
			listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."),
					new Inventory(new HashMap<String, Purchase>(owned)));
		}
	}

	public void consumeSynchronize(Purchase purchase) {
		synchronized (owned) {
			owned.remove(purchase.getSku());
		}
	}

	public void dispose() {
	}
}
