/*
 * Tracks whether the in-app product for this app's pro version has been bought, using the Play
 * Billing client. The constructor builds the client with this object as its purchase, connection
 * and acknowledge listener, then starts connecting. Once connected, it either queries owned in-app
 * purchases or, if an activity is waiting, resumes the buy flow. Purchase lists are scanned,
 * unacknowledged purchases are acknowledged, and the resulting pro state is stored in
 * iHasPayedFor, timestamped in preferences and broadcast. hasPayedFor returns that cached flag and
 * triggers a fresh query once its cache window has passed.
 */
package com.briravex.recyclebin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.Arrays;
import java.util.List;

public class InAppPurchaseObserver implements PurchasesUpdatedListener, BillingClientStateListener, AcknowledgePurchaseResponseListener {
	/**
	 * Twelve hours (12 * 3600 * 1000 = 43,200,000 ms): how long a positive result is trusted
	 * before hasPayedFor asks for a re-query.
	 */
	private static final long HAS_PAYED_FOR_CACHE_TIME_IF_OK = 12 * 3600 * 1000;
	/**
	 * One hour: a negative result is trusted for less time, so a missing purchase is rechecked
	 * more often than an owned one.
	 */
	private static final long HAS_PAYED_FOR_CACHE_TIME_IF_KO = 3600 * 1000;
	/**
	 * Appended to the package name to form the pro product's SKU, e.g. package "a.b" gives SKU
	 * "a.b.pro".
	 */
	private static final String PRO_PACKAGE_SUFFIX = ".pro";

	/**
	 * Sent after each purchase evaluation and each successful acknowledge, with EXTRA_STATE
	 * carrying whether pro is owned.
	 */
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
	public static final String EXTRA_STATE = "state";
	
	/**
	 * Sent when billing setup finishes on a ready client, with EXTRA_STATE set to true unless the
	 * response was BILLING_UNAVAILABLE.
	 */
	public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";

	private final Context iContext;

	/**
	 * Lock for the waiting activity, the connecting flag and updates of the purchase state.
	 */
	private final Object iSynchronizationObject = new Object();
	private boolean iBillingSupported = false;
	private final BillingClient iBillingClient;
	private final String iProPackageName;
	private boolean iHasPayedFor = false;
	/**
	 * Activity waiting to launch the purchase flow; while it is non-null, a new connection resumes
	 * buying instead of querying purchases.
	 */
	private Activity iActivity = null;
	/**
	 * Blocks a second startConnection while one is pending; it is reset on both connection and
	 * disconnection.
	 */
	private boolean iConnecting = false;
	
	InAppPurchaseObserver(Context context) {
		super();
		iContext = context;
		iProPackageName = context.getPackageName() + PRO_PACKAGE_SUFFIX;
		showLog("Trying to setup billing service");
		// Purchase updates from the client arrive in this object's two-argument
		// onPurchasesUpdated; pending purchases are enabled so PENDING states can be reported.
		iBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
		connect();
	}
	
	private void showLog(Exception exception) {
		LogUtilities.show(this, exception);
	}
	
	private void showLog(String message) {
		LogUtilities.show(this, message);		
	}
	
	private void showLog(BillingResult result, String operation) {
		String debugMessage = result.getDebugMessage();
		// Produces e.g. "Billing setup completion result is 0", or "... is 3 (text)" when the
		// debug message is non-empty.
		showLog(String.format("%s completion result is %s", operation, String.format((StringUtilities.isNullOrEmpty(debugMessage) ? "%d" : "%d (%s)"), result.getResponseCode(), debugMessage)));
	}
	
	/**
	 * A ready client runs the connected handling at once, under the lock it re-enters; otherwise
	 * one asynchronous connection starts, and its result arrives in onBillingSetupFinished.
	 */
	private void connect() {
		showLog("Trying to connect to billing service");
		synchronized(iSynchronizationObject) {
			if (iBillingClient.isReady()) onBillingServiceConnected();
			else if (! iConnecting) {
				iConnecting = true;
				iBillingClient.startConnection(this);
			}
		}
	}
	
	/**
	 * Re-querying goes through connect, because a ready client goes straight to
	 * onBillingServiceConnected, which queries purchases when no activity is waiting.
	 */
	private void queryPurchases() {
		connect();
	}

	@Override
	public void onBillingSetupFinished(BillingResult result) {
		showLog(result, "Billing setup");
		// If setup ends without a ready client, neither the purchase query nor the availability
		// broadcast happens.
		if (iBillingClient.isReady()) {
			onBillingServiceConnected();
			// Only BILLING_UNAVAILABLE counts as unsupported. It is assigned after
			// onBillingServiceConnected has run, so a buy resumed from there sees the previous
			// value.
			iBillingSupported = (result.getResponseCode() != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
			iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED).putExtra(EXTRA_STATE, iBillingSupported));
		}
	}

	private void onBillingServiceConnected() {
		synchronized(iSynchronizationObject) {
			showLog("Billing service connected");
			iConnecting = false;
			if (iActivity == null) {
				// Synchronous query of owned in-app items; results are passed on as app-requested,
				// which only changes the log label.
				Purchase.PurchasesResult result = iBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
				if (result != null) {
					onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList(), true);
				}
			} else {
				// A buy was requested while disconnected, so it is resumed now that the client is
				// ready.
				buyProVersion(iActivity);
			}
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		synchronized(iSynchronizationObject) {
			showLog("Billing service disconnected");
			// No reconnect happens here; the next expired hasPayedFor check or buy request calls
			// connect again.
			iConnecting = false;
		}
	}
	
	private void onProPackageBuyStateChanged(boolean state) {
		synchronized(iSynchronizationObject) {
			showLog(String.format("PRO package %s been bought", (state ? "has" : "hasn't")));
			// Timestamp read by hasPayedFor to decide when the cached state expires.
			ApplicationPreferences.putLong(iContext, "last-license-verification-time", System.currentTimeMillis());
			iHasPayedFor = state;
			iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED).putExtra(EXTRA_STATE, state));
		}
	}
	
	@Override
	public void onAcknowledgePurchaseResponse(BillingResult result) {
		showLog(result, "Buy acknowledge");
		// Reached only for the pro SKU, because acknowledgePurchase registers this listener only
		// for that SKU; a successful acknowledge marks pro as bought.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) onProPackageBuyStateChanged(true);
	}
	
	private boolean acknowledgePurchase(Purchase purchase) {
		showLog(String.format("Trying to acknowledge order identified by '%s' and related to SKU identified by '%s' (purchased on %s)", purchase.getOrderId(), purchase.getSku(), DateTimeUtilities.getDateTimeString(iContext, purchase.getPurchaseTime(), true, false)));
		// Every unacknowledged purchase is acknowledged, but only the pro SKU gets a listener and
		// a true return value.
		boolean result = iProPackageName.equals(purchase.getSku());
		iBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (result ? this : null));
		return result;
	}
	
	/**
	 * The response code is only logged. The state is published when an acknowledged pro purchase
	 * is found, or when no pro acknowledge is pending and no refund was flagged. Example: a single
	 * unacknowledged pro purchase sets proWillBeSoon, so nothing is published until the
	 * acknowledge callback sends true. A null or empty list publishes false.
	 */
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases, boolean requestedByTheApp) {
		showLog(result, (requestedByTheApp ? "Purchases requested by the app" : "Purchases updated"));
		boolean hasPayedFor = false, proWillBeSoon = false, proHasJustBeenRefunded = false;
		
		if (purchases != null) {
			for (Purchase purchase : purchases) {
				// Maps purchase state 0 to 2 to a label; any other value logs as "unknown".
				showLog(String.format("State of order identified by '%s' related to SKU identified by '%s' is '%s' (purchased on %s)", purchase.getOrderId(), purchase.getSku(), StringUtilities.getStringByIndex(new String [] { "unespecified", "purchased", "pending" }, purchase.getPurchaseState(), "unknown"), DateTimeUtilities.getDateTimeString(iContext, purchase.getPurchaseTime(), true, false)));
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					if (! purchase.isAcknowledged()) proWillBeSoon |= acknowledgePurchase(purchase);
					else {
						boolean purchaseRefunded = checkIfPurchaseRefunded(purchase);
						// The else pairs with the inner if, so an acknowledged purchase of any
						// other SKU changes nothing.
						if (iProPackageName.equals(purchase.getSku()))
							if (purchaseRefunded) proHasJustBeenRefunded = true;
							else hasPayedFor = true;
					}
				}
			}
		}
		if (hasPayedFor || ((! proWillBeSoon) && (! proHasJustBeenRefunded))) onProPackageBuyStateChanged(hasPayedFor);
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		onPurchasesUpdated(result, purchases, false);
	}
	
	private boolean checkIfPurchaseRefunded(Purchase purchase) {
		// TODO: How can be check this?
		return false;
	}
	
	/**
	 * Clearing the waiting activity stops a later connection or SKU response from launching the
	 * flow.
	 */
	public void cancelBuyProVersion() {
		synchronized(iSynchronizationObject) {
			iActivity = null;
		}
	}
	
	public boolean isBillingSupported() {
		return iBillingSupported;
	}
	
	public boolean hasPayedFor() {
		boolean result = iHasPayedFor;
		long now = System.currentTimeMillis();
		long cacheTime = result ? HAS_PAYED_FOR_CACHE_TIME_IF_OK : HAS_PAYED_FOR_CACHE_TIME_IF_KO;
		long lastVerificationTime = ApplicationPreferences.getLong(iContext, "last-license-verification-time", 0);
		// A zero default makes the first call query, since 0 + cacheTime < now. The second test
		// catches a stored time more than 24 hours minus cacheTime ahead of now (e.g. over 23
		// hours ahead for a false flag). The cached value is returned at once, and the fresh
		// result arrives later by broadcast.
		if ((lastVerificationTime + cacheTime < now) || (lastVerificationTime + cacheTime > now + (24 * 3600 * 1000))) queryPurchases();
		return result;
	}
	
	
	/**
	 * The waiting activity is taken and cleared under the lock, so one SKU response launches the
	 * flow at most once; a finishing or destroyed activity is skipped.
	 */
	private void buyProVersion(SkuDetails skuDetails) {
		Activity activity;
		synchronized(iSynchronizationObject) {
			activity = iActivity;
			iActivity = null;
		}
		if ((activity != null) && (! activity.isFinishing() && (! activity.isDestroyed()))) {
			showLog("Launching purchase flow activity");
			iBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
		}
	}
	
	/**
	 * Asynchronously looks up the pro SKU; only an OK response with exactly one entry launches the
	 * flow. Otherwise iActivity stays set, so the next connected event retries the purchase.
	 */
	private void buyProVersion() {
		try {
			iBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(Arrays.asList(iProPackageName)).build(), new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
					showLog(result, "Querying PRO InApp SKU");
					if ((result.getResponseCode() == BillingClient.BillingResponseCode.OK) && (skuDetails != null) && (skuDetails.size() == 1)) buyProVersion(skuDetails.get(0));
				} });
		} catch (Exception exception) {
			showLog(exception);
			// A synchronous failure drops the waiting activity so it is not retried.
			cancelBuyProVersion();
		}
	}
	
	/**
	 * Returns true whenever billing was reported as supported, even if the flow never launches. A
	 * client that is not ready resumes the buy through connect and onBillingServiceConnected.
	 */
	public boolean buyProVersion(Activity activity) {
		boolean result = false;
		if (iBillingSupported) {
			result = true;
			synchronized(iSynchronizationObject) {
				iActivity = activity;
				if (iBillingClient.isReady()) buyProVersion();
				else if (iBillingSupported) connect();
			}
		}
		return result;
	}
}
