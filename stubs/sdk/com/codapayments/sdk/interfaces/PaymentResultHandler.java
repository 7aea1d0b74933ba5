// Stand-in for the Codapay SDK (billing), which cannot be had here: every payment is unpaid unless a test's own call to CodaSDK.payNextPayment() made the next one paid.
package com.codapayments.sdk.interfaces;

import com.codapayments.sdk.model.PayResult;

public interface PaymentResultHandler {
	void handleResult(PayResult result);

	void handleClose(PayResult result);
}
