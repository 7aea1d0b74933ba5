// Stand-in for Google Play in-app billing (billing), which cannot be had here: a purchase reports response 3 (billing unavailable) unless a test's own call to IabHelper.payNextPurchase() made the next one paid.
package com.alterio.sdk.gpPayUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Purchase {
	private final String orderId = "GPA." + UUID.randomUUID();
	private final String token = UUID.randomUUID().toString();
	private final long purchaseTime = System.currentTimeMillis();
	private final String packageName;
	private final String sku;
	private final String developerPayload;

	Purchase(String packageName, String sku, String developerPayload) {
		this.packageName = packageName;
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	/** 0: purchased. */
	public int getPurchaseState() {
		return 0;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		try {
			return new JSONObject().put("orderId", orderId).put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", purchaseTime).put("purchaseState", getPurchaseState())
					.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** No store key here to sign with: the purchase is unsigned. */
	public String getSignature() {
		return "";
	}
}
