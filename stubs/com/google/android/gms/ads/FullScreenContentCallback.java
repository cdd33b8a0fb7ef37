// Stand-in for the Google Mobile Ads SDK: full-screen ad callbacks; since no ad is ever served, the SDK never calls them.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
	public void onAdDismissedFullScreenContent() { }

	public void onAdFailedToShowFullScreenContent(AdError adError) { }

	public void onAdShowedFullScreenContent() { }
}
