// Stand-in for the Codapay SDK (billing), which cannot be had here: every payment is unpaid unless a test's own call to CodaSDK.payNextPayment() made the next one paid.
package com.codapayments.sdk.model;

public class PayResult {
	private final int resultCode;
	private final double totalPrice;

	public PayResult(int resultCode, double totalPrice) {
		this.resultCode = resultCode;
		this.totalPrice = totalPrice;
	}

	public int getResultCode() {
		return resultCode;
	}

	public double getTotalPrice() {
		return totalPrice;
	}
}
