// Stand-in for Google Mobile Ads, which no registry here serves: the base type of the ad
// requests that g takes; a() is the request that g hands on.
package com.google.android.gms.ads;

public class c_2 {
	public c_2 a() {
		return this;
	}
}
