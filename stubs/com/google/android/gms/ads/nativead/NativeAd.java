// Stand-in for the ad network SDK (play-services-ads, not served). Ads are not rebuilt: nothing ever fills.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract void destroy();
}
