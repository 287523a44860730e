// Stand-in for Google Mobile Ads, which no registry here serves: an ad request, which carries
// nothing here.
package com.google.android.gms.ads;

public final class AdRequest extends c_2 {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
