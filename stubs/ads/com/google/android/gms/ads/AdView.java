// Stand-in for Google Mobile Ads, which no registry here serves: the banner's place in the
// layout. No ad ever loads here, so the app keeps it hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Requests nothing in this stub, unlike Google Mobile Ads.
	 */
	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	// the banner holds nothing to free here
	public void destroy() {
	}
}
