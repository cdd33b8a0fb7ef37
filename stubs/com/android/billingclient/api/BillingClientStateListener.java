// Stand-in for the Google Play Billing Library: connection listener; the stand-in always finishes setup with OK.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult result);

	void onBillingServiceDisconnected();
}
