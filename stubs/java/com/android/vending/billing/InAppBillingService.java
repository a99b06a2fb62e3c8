// Stand-in for Google Play In-app Billing v3 (the Play Store's billing service; no registry serves it).
// It charges nothing and answers every purchase unpaid (USER_CANCELED); only a test's own call to
// setPaidForTest(true) makes it answer paid, with purchase data built from the request.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingService {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static volatile boolean paid = false;

	/** For tests only. */
	public static void setPaidForTest(boolean value) {
		paid = value;
	}

	/** Buys one item: RESPONSE_CODE, and when paid INAPP_PURCHASE_DATA / INAPP_DATA_SIGNATURE. */
	public static Bundle purchase(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (!paid || apiVersion < 3) {
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
			return bundle;
		}
		JSONObject data = new JSONObject();
		try {
			long now = System.currentTimeMillis();
			data.put("orderId", "standin." + now).put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", now).put("purchaseState", 0).put("developerPayload", developerPayload)
					.put("purchaseToken", Long.toHexString(now) + sku);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		bundle.putString("INAPP_PURCHASE_DATA", data.toString());
		// Play signs the purchase data; this stub gives an empty signature.
		bundle.putString("INAPP_DATA_SIGNATURE", "");
		return bundle;
	}
}
