// Stand-in for Google Mobile Ads, which no registry here serves: the interstitial behind g. No
// ad ever loads here: a() (loaded) answers false, b() (show) has nothing to show, and no
// listener is ever called back.
package com.google.android.gms.b;

import android.content.Context;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.d.b;

public final class ho {
	public ho(Context context) {
	}

	public void a(a_2 listener) {
	}

	public void a(gd listener) {
	}

	public void a(c_2 request) {
	}

	public void a(b eventListener) {
	}

	public void a(String adUnitId) {
	}

	public void a(boolean enabled) {
	}

	public boolean a() {
		return false;
	}

	public void b() {
	}
}
