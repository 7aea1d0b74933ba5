// Stand-in for the Codapay SDK (billing), which cannot be had here: every payment is unpaid unless a test's own call to CodaSDK.payNextPayment() made the next one paid.
package com.codapayments.sdk;

import android.app.Activity;

import com.codapayments.sdk.interfaces.PaymentResultHandler;
import com.codapayments.sdk.model.ItemInfo;
import com.codapayments.sdk.model.PayInfo;
import com.codapayments.sdk.model.PayResult;

public class CodaSDK {
	private static boolean payNext;
	private final Activity activity;

	private CodaSDK(Activity activity) {
		this.activity = activity;
	}

	public static CodaSDK getInstance(Activity activity, Class<?> resultActivity) {
		return new CodaSDK(activity);
	}

	/** For tests only: the next payment succeeds. */
	public static void payNextPayment() {
		payNext = true;
	}

	/** Answers the activity, which must be a PaymentResultHandler: result 0 with the items' total when paid. */
	public void pay(PayInfo payInfo) {
		double total = 0;
		for (ItemInfo item : payInfo.getItems()) {
			total += item.getPrice();
		}
		PayResult result = payNext ? new PayResult(0, total) : new PayResult(1, 0);
		payNext = false;
		((PaymentResultHandler) activity).handleResult(result);
	}
}
