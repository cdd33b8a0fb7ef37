// Stand-in for the Google Mobile Ads SDK: the error every ad load ends with (no ad is ever served).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
	public LoadAdError(int code, String message, String domain) {
		super(code, message, domain);
	}
}
