// Stand-in for Google Play in-app billing (billing), which cannot be had here: a purchase reports response 3 (billing unavailable) unless a test's own call to IabHelper.payNextPurchase() made the next one paid.
package com.alterio.sdk.gpPayUtil;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
