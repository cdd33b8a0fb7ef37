// Stand-in for the Google Mobile Ads SDK: ad response info type; no ad is ever served, so none is ever made.
package com.google.android.gms.ads;

public final class ResponseInfo {
	private ResponseInfo() { }
}
