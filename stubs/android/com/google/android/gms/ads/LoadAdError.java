// Stand-in for Google Mobile Ads' LoadAdError; the ads stand-ins' loads never fail.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
