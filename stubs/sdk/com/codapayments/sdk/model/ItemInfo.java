// Stand-in for the Codapay SDK (billing), which cannot be had here: every payment is unpaid unless a test's own call to CodaSDK.payNextPayment() made the next one paid.
package com.codapayments.sdk.model;

public class ItemInfo {
	private final double price;

	public ItemInfo(String code, String name, double price, short type) {
		this.price = price;
	}

	public double getPrice() {
		return price;
	}
}
