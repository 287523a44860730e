// Stand-in for Google Mobile Ads, which no registry here serves: the callbacks that the app
// overrides. No ad ever loads here, so nothing calls them.
package com.google.android.gms.ads;

public abstract class AdListener extends a_2 {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdOpened() {
	}

	public void onAdLeftApplication() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
