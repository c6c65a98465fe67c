// Stand-in for the ad network SDK (play-services-ads, not served). Ads are not rebuilt: nothing ever fills.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) { }

    public void onAdFailedToLoad(LoadAdError error) { }
}
