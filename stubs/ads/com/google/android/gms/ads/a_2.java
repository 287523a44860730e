// Stand-in for Google Mobile Ads, which no registry here serves: the base type of the ad
// listeners that g takes. No ad ever loads here, so nothing calls a listener back.
package com.google.android.gms.ads;

public abstract class a_2 {
}
