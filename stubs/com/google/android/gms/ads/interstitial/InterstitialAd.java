// Stand-in for the Google Mobile Ads SDK: no interstitial is ever served; every load ends, on the main
// thread, in the callback's onAdFailedToLoad with a "no fill" LoadAdError.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class InterstitialAd {
	private static final int ERROR_CODE_NO_FILL = 3;

	public InterstitialAd() { }

	public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL,
						"Stand-in ads SDK: no ad is ever served", "com.google.android.gms.ads"));
			}
		});
	}

	public abstract void show(Activity activity);

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract void setImmersiveMode(boolean enabled);

	public abstract ResponseInfo getResponseInfo();

	public abstract void setOnPaidEventListener(OnPaidEventListener listener);

	public abstract OnPaidEventListener getOnPaidEventListener();
}
