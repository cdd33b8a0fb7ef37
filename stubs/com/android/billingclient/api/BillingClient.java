// Stand-in for the Google Play Billing Library (old SkuDetails API): there is no store and it answers
// unpaid. Connection setup finishes OK, queryPurchases gives no purchases, SKU queries give plain details
// for the asked ids, a purchase flow ends unbought (USER_CANCELED, no purchases) and acknowledgements
// answer OK. Asynchronous answers are posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	private static final String STAND_IN = "Stand-in billing client: ";

	private final PurchasesUpdatedListener iPurchasesUpdatedListener;
	private final Handler iHandler = new Handler(Looper.getMainLooper());
	private volatile boolean iReady = false;

	private BillingClient(PurchasesUpdatedListener listener) {
		iPurchasesUpdatedListener = listener;
	}

	public @interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
		int BILLING_UNAVAILABLE = 3;
	}

	public @interface SkuType {
		String INAPP = "inapp";
	}

	private static BillingResult result(int responseCode, String debugMessage) {
		return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(STAND_IN + debugMessage).build();
	}

	/**
	 * The context is ignored here; the real library uses it to bind to the Play Store service.
	 */
	public static Builder newBuilder(Context context) { return new Builder(); }

	public static final class Builder {
		private PurchasesUpdatedListener iListener;

		private Builder() { }

		public Builder setListener(PurchasesUpdatedListener listener) {
			iListener = listener;
			return this;
		}

		/**
		 * Does nothing here, while the real builder's build refuses to finish unless this was
		 * called.
		 */
		public Builder enablePendingPurchases() { return this; }

		public BillingClient build() {
			if (iListener == null) throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
			return new BillingClient(iListener);
		}
	}

	public boolean isReady() { return iReady; }

	public void startConnection(final BillingClientStateListener listener) {
		iHandler.post(new Runnable() {
			@Override public void run() {
				iReady = true;
				listener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
			}
		});
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(result(BillingResponseCode.OK, "no purchases"), new ArrayList<Purchase>());
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		final List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skus) details.add(new SkuDetails(sku, params.type));
		iHandler.post(new Runnable() {
			@Override public void run() {
				listener.onSkuDetailsResponse(result(BillingResponseCode.OK, "details without a store"), details);
			}
		});
	}

	/**
	 * The activity and params are ignored here; the real library opens the Play purchase screen
	 * over that activity.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		iHandler.post(new Runnable() {
			@Override public void run() {
				iPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "purchase flow ended unbought"), null);
			}
		});
		return result(BillingResponseCode.OK, "purchase flow launched");
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		if (listener == null) return;
		iHandler.post(new Runnable() {
			@Override public void run() {
				listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "purchase acknowledged"));
			}
		});
	}
}
