// Stand-in for Google Mobile Ads, which no registry here serves: an ad event listener type that
// g accepts.
package com.google.android.gms.ads.d;

public interface b {
}
