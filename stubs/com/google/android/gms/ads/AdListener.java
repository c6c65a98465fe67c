// Stand-in for the ad network SDK (play-services-ads, not served). Ads are not rebuilt: nothing ever fills.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }

    public void onAdFailedToLoad(LoadAdError error) { }
}
