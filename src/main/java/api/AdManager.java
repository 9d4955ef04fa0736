package api;

import android.content.Context;

import com.google.android.gms.ads.AdView;

import h4.l_2;

public class AdManager {

    private static s4.a_2 interstitialAd;
    private static a5.a_2 rewardedAd;
    private static com.google.android.gms.ads.AdView bannerView;

    private static AdManager instance;
    private static z4.c_2 nativeAd;

    /**
     * Package-private setters. Ad fields are static, so every caller shares the most recently
     * loaded ad.
     */
    static  void setInterstitialAd(s4.a_2 interstitialAd) {
        AdManager.interstitialAd = interstitialAd;
    }

    static void setRewardedAd(a5.a_2 rewardedAd) {
        AdManager.rewardedAd = rewardedAd;
    }

    public static void loadInterstitialAd(Context context) {
        s4.a_2.load(context, "YOUR_INTERSTITIAL_AD_UNIT_ID",
                new h4.g_2.a_2().g(), new s4.b_2() {
                    @Override
                    public void onAdLoaded(s4.a_2 interstitialAd) {
                        setInterstitialAd(interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(l_2 loadAdError) {
                        // A failed load clears the previous ad, so getInterstitialAd() returns
                        // null until a later load succeeds.
                        setInterstitialAd(null);
                    }
                });
    }

    public static void loadBannerAd(Context context) {
        // Each call replaces the previous banner view. getBannerView() returns null until this has
        // run.
        bannerView = new AdView(context);
        bannerView.setAdSize(h4.h_2.i);
        bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        h4.g_2 adRequest = new h4.g_2.a_2()
                .g();
        bannerView.b(adRequest);
    }

    public static void loadRewardedAd(Context context) {
        a5.a_2.load(context, "YOUR_REWARDED_AD_UNIT_ID",
                new h4.g_2.a_2().g(),
                new a5.b_2() {
                    @Override
                    public void onAdLoaded(a5.a_2 rewardedAd) {
                        setRewardedAd(rewardedAd);
                    }

                    @Override
                    public void onAdFailedToLoad(l_2 loadAdError) {
                        // As with interstitials, a failed load leaves getRewardedAd() returning
                        // null.
                        setRewardedAd(null);
                    }
                });
    }

    /**
     * The callback fires after the ad is stored, so getRewardedAd() inside onFinished already
     * returns the new ad, or null when done is false.
     */
    public static void loadRewardedAdWithCallback(Context context, FinishListener callback) {
        a5.a_2.load(context, "YOUR_REWARDED_AD_UNIT_ID",
                new h4.g_2.a_2().g(),
                new a5.b_2() {
                    @Override
                    public void onAdLoaded(a5.a_2 rewardedAd) {
                        setRewardedAd(rewardedAd);
                        callback.onFinished(true);
                    }

                    @Override
                    public void onAdFailedToLoad(l_2 loadAdError) {
                        setRewardedAd(null);
                        callback.onFinished(false);
                    }
                });
    }

    public static s4.a_2 getInterstitialAd() {
        return interstitialAd;
    }
    public static AdView getBannerView() {
        return bannerView;
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Returns the static nativeAd field as it stands.
     */
    public static z4.c_2 getNativeAd() {
        return nativeAd;
    }

    public static a5.a_2 getRewardedAd() {
        return rewardedAd;
    }
}
