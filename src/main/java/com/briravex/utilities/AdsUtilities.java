/*
 * Runs banner and interstitial ads through the Mobile Ads SDK, gated by Main's ads switch and by a
 * cookies-consent flag kept in ApplicationPreferences. The SDK is initialized lazily, the first
 * time a banner or interstitial is set up. setAdsVisibility shows or hides the activity's ads view
 * and requests a banner; AdLoadedListener then records when a banner was actually shown.
 * AdInterstitial wraps the InterstitialAd the SDK delivers. It requests one at construction when
 * consent exists, and again after each show if auto-refresh is on. showInterstitialAd shows an ad
 * on one attempt in three, after a short delay, and otherwise reports dismissal at once. Attempt
 * counts, show counts and timestamps persist in preferences.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.Main;
import com.briravex.recyclebin.R;
import com.briravex.recyclebin.ui.HtmlActivity;

public class AdsUtilities {
	/**
	 * Preference keys under which show times, counters and the consent flag are stored through
	 * ApplicationPreferences.
	 */
	private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
	private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";
	private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
	private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
	private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";
	public static final String GOOGLE_DATA_POLICY_LOCATION = "https://www.google.com/policies/privacy/partners/";

	/**
	 * Lets MobileAds.initialize run only once while this class stays loaded, whichever entry point
	 * reaches it first.
	 */
	private static boolean iInitialized = false;
	/**
	 * Holds the most recent banner view. destroyAds clears it only when it destroys that same
	 * view.
	 */
	private static AdView iCurrentAdView = null;

	private static void initialize(Activity activity){
		if (iInitialized == false) {
			MobileAds.initialize(activity);
			iInitialized = true;
		}
	}

	/**
	 * Keeps the activity so the SDK's load event can be routed to onBannerLoaded for the right
	 * layout.
	 */
	public static class AdLoadedListener extends AdListener {
		private final Activity iActivity;
		
		public AdLoadedListener(Activity activity) {
			iActivity = activity;
		}
		
		public void onAdLoaded() { onBannerLoaded(iActivity); }
	}
	
	private static void onBannerLoaded(Activity activity) {
		// The ads switch is read again when the ad arrives, so a banner that loads after ads were
		// turned off is hidden and no show time is written.
		boolean show = Main.getInstance().isShowingAds();
		AdView view = activity.findViewById(R.id.ads);
		if (show) ApplicationPreferences.putLong(activity, LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
		view.setVisibility((show)?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Consent and the ads switch must both hold, or the view stays hidden and no request is made.
	 * Initialization, visibility and the listener are all set before loadAd, so the load event
	 * reaches the listener.
	 */
	public static synchronized void setAdsVisibility(Activity activity, AdLoadedListener listener) {
		AdView view = activity.findViewById(R.id.ads);
		iCurrentAdView = view;
		boolean show = (Main.getInstance().isShowingAds()) && (isCookiesConsentObtained(activity));
		initialize(activity);
		view.setVisibility((show)?View.VISIBLE:View.GONE);
		view.setAdListener(listener);
		if ((show) && (isCookiesConsentObtained(activity))) view.loadAd(new AdRequest.Builder().build());
	}
	
	public static synchronized void destroyAds(Activity activity) {
		// A layout without an ads view makes the view null. The resulting exception is logged and
		// swallowed; pauseAds and resumeAds handle failures the same way.
		try {
			AdView view = activity.findViewById(R.id.ads);
			if (iCurrentAdView == view) iCurrentAdView = null;
			view.destroy();
		} catch (Exception e) { LogUtilities.show(AdsUtilities.class, e); }
	}
	
	public static synchronized void pauseAds(Activity activity) {
		try { ((AdView) activity.findViewById(R.id.ads)).pause(); }
		catch (Exception e) { LogUtilities.show(AdsUtilities.class, e); }
	}
	
	public static synchronized void resumeAds(Activity activity) {
		try { ((AdView) activity.findViewById(R.id.ads)).resume(); }
		catch (Exception e) { LogUtilities.show(AdsUtilities.class, e); }
	}
	
	public static boolean isCookiesConsentObtained(Context context) {
		// Defaults to false, so a fresh install counts as having no consent until
		// setCookiesConsentObtained runs.
		return ApplicationPreferences.getBoolean(context, COOKIES_CONSENT_OBTAINED_KEY, false);
	}
	
	public static void setCookiesConsentObtained(Context context) {
		ApplicationPreferences.putBoolean(context, COOKIES_CONSENT_OBTAINED_KEY, true);
	}
	
	/**
	 * Returns true when it opened the policy screen and false when consent was already stored.
	 * This method does not set the flag itself.
	 */
	public static boolean showCookiesConsentDialogIfNeeded(final Activity activity) {
		if (isCookiesConsentObtained(activity) == false) {
			HtmlActivity.show(activity, "file:///android_asset/cookies_policy.html", COOKIES_CONSENT_OBTAINED_KEY,
					R.string.accept_button, R.string.exit_button, true);
			return true;
		}
		return false;
	}
	
	/**
	 * The argument must be non-null. Calling it while a request is pending does nothing, because
	 * load() checks iLoading.
	 */
	public static void refreshInterstitialAd(AdsUtilities.AdInterstitial interstitialAd) { interstitialAd.load(); }
	
	public static AdInterstitial loadInterstitialAd(Activity activity) {
		return loadInterstitialAd(activity, true);
	}
	
	public static AdInterstitial loadInterstitialAd(Activity activity, boolean autoRefresh) {
		initialize(activity);
		// Returns null when ads are off. showInterstitialAd treats null as "report closed", so
		// callers can pass the result straight through.
		return (Main.getInstance().isShowingAds())?
								new AdInterstitial(activity, autoRefresh):null;
	}
	
	public static void showInterstitialAd(Context context, AdInterstitial interstitialAd,
			AdInterstitial.OnInterstitialDismissed listener) {
		boolean dismiss = ((interstitialAd == null) || (interstitialAd.isLoaded() == false) ||
				(Main.getInstance().isShowingAds() == false));
		if (dismiss == false) {
			// The counter grows on every eligible call, and the ad shows when the stored value is
			// a multiple of 3. Stored values 0, 1, 2 and 3 give a show, skip, skip, show, which
			// means the 1st, 4th and 7th eligible calls are shown.
			int attempts = ApplicationPreferences.getInteger(context, NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
			ApplicationPreferences.putInteger(context, NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, attempts + 1);
			if ((attempts % 3) == 0) {
				ApplicationPreferences.putLong(context, LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
				ApplicationPreferences.putInteger(context, NUMBER_OF_INTERSTITIAL_SHOWED_KEY,
						ApplicationPreferences.getInteger(context, NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0) + 1);
				AsyncTaskUtilities.execute(new ShowInterstitialTask(interstitialAd, listener));
			} else dismiss = true;
		}
		// If nothing is shown, the listener is called at once. If an ad is shown, it is called
		// later from the ad's dismissal or failure callback.
		if ((dismiss) && (listener != null)) listener.onAdClosed();
	}
	
    /**
     * doInBackground sleeps 100 ms off the main thread. onPostExecute then runs on the main
     * thread, where the ad is shown.
     */
    private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {
    	private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100;

    	private final AdInterstitial iInterstitial;
    	private final AdInterstitial.OnInterstitialDismissed iListener;
    	
    	ShowInterstitialTask(AdInterstitial interstitial, AdInterstitial.OnInterstitialDismissed listener) {
    		iInterstitial = interstitial;
    		iListener = listener;
    	}
    	
		@Override protected Void doInBackground(Void... params) {
			ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
			return null;
		}
		
		@Override protected void onPostExecute(Void result) {
			// The listener is attached just before show(), so the dismissal of this particular
			// show reaches this caller.
			iInterstitial.setOnListenerDismissedCallback(iListener);
			iInterstitial.show();
		}
    }

	/**
	 * Extends InterstitialAd but delegates to the loaded ad held in iInterstitialAd, which stays
	 * null until a load succeeds. iLoading stops overlapping requests.
	 */
	public static class AdInterstitial extends InterstitialAd {
		public interface OnInterstitialDismissed { void onAdClosed(); }
		
		private final Activity iActivity;
		private final boolean iAutoRefresh;
		private boolean iLoading;
		private OnInterstitialDismissed iOnInterstitialDismissed;
		private InterstitialAd iInterstitialAd;
		private FullScreenContentCallback iFullScreenContentCallback;
		
		AdInterstitial(Activity activity, boolean autoRefresh) {
			iLoading = false;
			iOnInterstitialDismissed = null;
			iInterstitialAd = null;
			iFullScreenContentCallback = null;
			iActivity = activity;
			iAutoRefresh = autoRefresh;
			// All fields are set first because load() reads iLoading and iActivity.
			load();
		}
		
		public String getAdUnitId() { return iActivity.getString(R.string.interstitial_ad_unit_id); }
		
		public void load() {
			// Nothing is requested while a request is pending or before consent is stored.
			// iLoading is cleared by both load callbacks.
			if ((!iLoading) && (isCookiesConsentObtained(iActivity))) {
				iLoading = true;
				InterstitialAd.load(iActivity, getAdUnitId(), new AdRequest.Builder().build(), new InterstitialLoadCallbacks());
			}
		}
		
		/**
		 * True only while a delivered ad is held. The reference is dropped once that ad shows or
		 * fails to show.
		 */
		public boolean isLoaded() { return (iInterstitialAd != null); }
		
		/**
		 * Does nothing when no ad is loaded.
		 */
		public void show(Activity activity) { if (iInterstitialAd != null) iInterstitialAd.show(activity); }
		
		public void show() { show(iActivity); }
		
		public void setOnListenerDismissedCallback(OnInterstitialDismissed listener) {
			iOnInterstitialDismissed = listener;
		}
		
		public OnInterstitialDismissed getOnInterstitialDismissed() { return iOnInterstitialDismissed; }
		
		public void setFullScreenContentCallback(FullScreenContentCallback listener) {
			iFullScreenContentCallback = listener;
		}
		
		public FullScreenContentCallback getFullScreenContentCallback() { return iFullScreenContentCallback; }
		
		public void setImmersiveMode(boolean enabled) {
			if (iInterstitialAd != null) iInterstitialAd.setImmersiveMode(enabled);
		}
		
		/**
		 * Returns null until an ad has loaded.
		 */
		public ResponseInfo getResponseInfo() {
			ResponseInfo info = null;
			if (iInterstitialAd != null) info = iInterstitialAd.getResponseInfo();
			return info;
		}
		
		public void setOnPaidEventListener(OnPaidEventListener listener) {
			if (iInterstitialAd != null) iInterstitialAd.setOnPaidEventListener(listener);
		}
		
		public OnPaidEventListener getOnPaidEventListener() {
			return (iInterstitialAd != null)?iInterstitialAd.getOnPaidEventListener():null;
		}
		
		private class InterstitialLoadCallbacks extends InterstitialAdLoadCallback {
			@Override public void onAdLoaded(InterstitialAd ad) {
				iLoading = false;
				// Replaces any earlier ad. The content callback installed below forwards each
				// event to both the dismissal listener and any callback set through
				// setFullScreenContentCallback.
				iInterstitialAd = ad;
				iInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
					@Override public void onAdDismissedFullScreenContent() {
						if (iOnInterstitialDismissed != null) iOnInterstitialDismissed.onAdClosed();
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdDismissedFullScreenContent();
					}
					
					@Override public void onAdFailedToShowFullScreenContent(AdError adError) {
						// The ad that failed is dropped, and the caller goes on as if it had been
						// dismissed.
						iInterstitialAd = null;
						if (iOnInterstitialDismissed != null) iOnInterstitialDismissed.onAdClosed();
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdFailedToShowFullScreenContent(adError);
					}
					
					@Override public void onAdShowedFullScreenContent() {
						// Dropping the shown ad makes isLoaded() false, so the same ad is not
						// shown twice. With auto-refresh on, the next request starts right away.
						iInterstitialAd = null;
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdShowedFullScreenContent();
						if (iAutoRefresh) load();
					}
				});
			}
			
			// A failed load allows the next load() to request again.
			@Override public void onAdFailedToLoad(LoadAdError adError) { iLoading = false; }
		}
	}
}
