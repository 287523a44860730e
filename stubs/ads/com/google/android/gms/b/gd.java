// Stand-in for Google Mobile Ads, which no registry here serves: a second listener type that g
// registers when its listener implements it.
package com.google.android.gms.b;

public interface gd {
}
