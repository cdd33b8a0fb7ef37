// Stand-in for the Google Mobile Ads SDK: an empty ad request (no ad is ever served).
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() { }

	public static class Builder {
		public Builder() { }

		public AdRequest build() { return new AdRequest(); }
	}
}
