// Stand-in for the Google Play Billing Library: a purchase read from its JSON. The stand-in client never
// makes one (it has no purchases); a test's own code can build one and hand it to a PurchasesUpdatedListener.
// JSON fields read: "orderId", "productId" (the SKU), "purchaseTime" (ms), "purchaseToken", "acknowledged"
// and "purchaseState" as in Google Play's purchase data: 0 = purchased, 2 = pending, anything else or
// missing = unspecified.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
	private final JSONObject iJson;

	public Purchase(String originalJson, String signature) throws JSONException {
		iJson = new JSONObject(originalJson);
	}

	public String getOrderId() { return iJson.optString("orderId"); }

	public String getSku() { return iJson.optString("productId"); }

	public long getPurchaseTime() { return iJson.optLong("purchaseTime"); }

	public String getPurchaseToken() { return iJson.optString("purchaseToken"); }

	public boolean isAcknowledged() { return iJson.optBoolean("acknowledged", false); }

	public int getPurchaseState() {
		if (! iJson.has("purchaseState")) return PurchaseState.UNSPECIFIED_STATE;
		switch (iJson.optInt("purchaseState", -1)) {
			case 0: return PurchaseState.PURCHASED;
			case 2: return PurchaseState.PENDING;
			default: return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	public @interface PurchaseState {
		int UNSPECIFIED_STATE = 0;
		int PURCHASED = 1;
		int PENDING = 2;
	}

	public static class PurchasesResult {
		private final BillingResult iBillingResult;
		private final List<Purchase> iPurchasesList;

		PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
			iBillingResult = billingResult;
			iPurchasesList = purchasesList;
		}

		public BillingResult getBillingResult() { return iBillingResult; }

		public List<Purchase> getPurchasesList() { return iPurchasesList; }
	}
}
