/*
 * Loads Google Mobile Ads interstitial, rewarded and banner ads and keeps the latest of each in
 * static fields that callers read through static getters. The interstitial and rewarded loads are
 * asynchronous: the SDK callback stores the loaded ad, or null on failure, so a getter returns
 * null until a load succeeds and again after a failed reload. The banner view is created and its
 * request started at once, on the calling thread. Nothing in this class assigns the native ad
 * field, so getNativeAd returns null, and getInstance only hands out an empty shared object.
 */
package api;

import android.content.Context;

import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdManager {

    /**
     * Holds the last interstitial delivered by a load callback; null before the first load
     * finishes and after a failed load.
     */
    private static InterstitialAd interstitialAd;
    private static RewardedAd rewardedAd;
    private static com.google.android.gms.ads.AdView bannerView;

    private static AdManager instance;
    private static NativeAd nativeAd;

    static  void setInterstitialAd(InterstitialAd interstitialAd) {
        AdManager.interstitialAd = interstitialAd;
    }

    static void setRewardedAd(RewardedAd rewardedAd) {
        AdManager.rewardedAd = rewardedAd;
    }

    /**
     * Only starts the load; the ad arrives later through the callback, so getInterstitialAd called
     * right after this still returns the previous value.
     */
    public static void loadInterstitialAd(Context context) {
        InterstitialAd.load(context, "YOUR_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        setInterstitialAd(interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clearing on failure keeps an ad from an earlier load from being returned
                        // after a later load fails.
                        setInterstitialAd(null);
                    }
                });
    }

    public static void loadBannerAd(Context context) {
        // Each call replaces the stored banner with a new view, so a view obtained earlier from
        // getBannerView is no longer the stored one.
        bannerView = new AdView(context);
        bannerView.setAdSize(AdSize.BANNER);
        bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        bannerView.loadAd(adRequest);
    }

    public static void loadRewardedAd(Context context) {
        RewardedAd.load(context, "YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        setRewardedAd(rewardedAd);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        setRewardedAd(null);
                    }
                });
    }

    /**
     * Works like loadRewardedAd but also tells callback the outcome; the field is set first, so
     * the callback can already read the new value through getRewardedAd.
     */
    public static void loadRewardedAdWithCallback(Context context, FinishListener callback) {
        RewardedAd.load(context, "YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        setRewardedAd(rewardedAd);
                        callback.onFinished(true);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        setRewardedAd(null);
                        callback.onFinished(false);
                    }
                });
    }

    public static InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }
    public static AdView getBannerView() {
        return bannerView;
    }

    /**
     * Creates the instance on the first call only; the null check is not synchronized.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public static NativeAd getNativeAd() {
        return nativeAd;
    }

    public static RewardedAd getRewardedAd() {
        return rewardedAd;
    }
}
