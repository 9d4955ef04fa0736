/*
 * Checks that AdManager's static loaders each leave an interstitial ad, a banner view and a
 * rewarded ad behind, and that the callback loader reports one successful load. The three static
 * fields are set to null by reflection first, which clears any earlier load before these calls.
 */
package com.syrodex.voicepingpong2.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import api.AdManager;

public class AdManagerTest extends AppTestBase {

    @Test
    public void loadsInterstitialBannerAndRewardedAdsAndReportsTheLoad() throws Exception {
        for (String field : new String[]{"interstitialAd", "rewardedAd", "bannerView"}) {
            Field f = AdManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdManager.loadInterstitialAd(host);
        AdManager.loadBannerAd(host);
        AdManager.loadRewardedAd(host);
        assertNotNull(AdManager.getInterstitialAd());
        assertNotNull(AdManager.getBannerView());
        assertNotNull(AdManager.getRewardedAd());

        List<Boolean> loaded = new ArrayList<>();
        // Each callback call adds one entry, and the check runs right after the call returns. So
        // List.of(true) means exactly one call, made before the method returned, with done true
        // and a rewarded ad set.
        AdManager.loadRewardedAdWithCallback(host, done -> loaded.add(done && AdManager.getRewardedAd() != null));
        assertEquals(List.of(true), loaded);
    }
}
