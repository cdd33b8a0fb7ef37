// Stand-in for the Google Mobile Ads SDK: paid-event listener type; no ad is ever served, so it is never called.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
}
