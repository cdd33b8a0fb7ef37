// Stand-in for the Google Mobile Ads SDK: a plain, empty banner view for layouts; no ad is ever served,
// so loadAd never succeeds and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener iAdListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) { iAdListener = listener; }

	public void loadAd(AdRequest request) {
		// The request is dropped: no ad is served and no callback follows.
	}

	public void pause() { }

	public void resume() { }

	public void destroy() { iAdListener = null; }
}
