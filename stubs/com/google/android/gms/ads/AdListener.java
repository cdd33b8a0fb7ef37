// Stand-in for the Google Mobile Ads SDK: banner listener; since no ad is ever served, onAdLoaded is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() { }
}
