// Stand-in for the Google Mobile Ads SDK: interstitial load callback; no ad is ever served, so only
// onAdFailedToLoad is ever called.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
	public void onAdLoaded(InterstitialAd ad) { }

	public void onAdFailedToLoad(LoadAdError adError) { }
}
