// Stand-in for the Google Play Billing Library: purchases listener; the stand-in only ever reports a
// purchase flow that ended unbought (USER_CANCELED, no purchases).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
