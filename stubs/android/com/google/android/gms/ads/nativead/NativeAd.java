// Stand-in for Google Mobile Ads' NativeAd (a type only; the stand-ins load no native ads).
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
