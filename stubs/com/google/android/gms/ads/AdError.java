// Stand-in for the Google Mobile Ads SDK: an ad error (no ad is ever served); it only carries a code, message and domain.
package com.google.android.gms.ads;

public class AdError {
	private final int iCode;
	private final String iMessage;
	private final String iDomain;

	protected AdError(int code, String message, String domain) {
		iCode = code;
		iMessage = message;
		iDomain = domain;
	}

	@Override public String toString() {
		return String.format("%s (code %d, domain %s)", iMessage, iCode, iDomain);
	}
}
