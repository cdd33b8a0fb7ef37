// Stand-in for the Google Mobile Ads SDK: initialization does nothing and completes at once (no ad is ever served).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	private MobileAds() { }

	public static void initialize(Context context) { }
}
