// Stand-in for Google Mobile Ads, which no registry here serves: the interstitial, which hands
// its calls on to g. No ad ever loads here, so isLoaded() answers false.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private final g ad;

	public InterstitialAd(Context context) {
		ad = new g(context);
	}

	public void setAdUnitId(String adUnitId) {
		ad.a(adUnitId);
	}

	public void loadAd(AdRequest request) {
		ad.a(request);
	}

	public void setAdListener(AdListener listener) {
		ad.a(listener);
	}

	public boolean isLoaded() {
		return ad.a();
	}

	public void show() {
		ad.b();
	}
}
