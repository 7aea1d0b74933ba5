// Stand-in for Google Play in-app billing (billing), which cannot be had here: a purchase reports response 3 (billing unavailable) unless a test's own call to IabHelper.payNextPurchase() made the next one paid.
package com.alterio.sdk.gpPayUtil;

import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
