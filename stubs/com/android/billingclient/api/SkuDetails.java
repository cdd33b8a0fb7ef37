// Stand-in for the Google Play Billing Library: details of a SKU; the stand-in makes them itself (there is
// no store), and a purchase flow launched with them always ends unbought.
package com.android.billingclient.api;

public class SkuDetails {
	final String sku;
	final String type;

	SkuDetails(String sku, String type) {
		this.sku = sku;
		this.type = type;
	}
}
