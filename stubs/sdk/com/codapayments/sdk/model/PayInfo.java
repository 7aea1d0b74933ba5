// Stand-in for the Codapay SDK (billing), which cannot be had here: every payment is unpaid unless a test's own call to CodaSDK.payNextPayment() made the next one paid.
package com.codapayments.sdk.model;

import java.util.ArrayList;
import java.util.HashMap;

public class PayInfo {
	private final ArrayList<ItemInfo> items;

	public PayInfo(String apiKey, String orderId, short country, short currency, String environment,
			ArrayList<ItemInfo> items, HashMap<String, String> profile) {
		this.items = items;
	}

	public ArrayList<ItemInfo> getItems() {
		return items;
	}
}
