package ads

import android.app.Activity
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdView
import logging.AppLogger
import utils.SharedPrefUtils

/**
 * Loads a native ad into a screen's native ad container. Premium users, and everyone when no ad
 * is served, get the container hidden (kept INVISIBLE when keepSpace); a loaded ad replaces the
 * loading view.
 */
class NativeAdLoader(private val activity: Activity) {
    fun loadNativeAd(
        nativeAdView: NativeAdView, nativeRoot: View, adUnitId: String, loadingView: View, containerRoot: View,
        keepSpace: Boolean = false, hideOnFailure: Boolean = true
    ) {
        val hidden = if (keepSpace) View.INVISIBLE else View.GONE
        if (SharedPrefUtils(activity).isPremium()) {
            containerRoot.visibility = hidden
            return
        }
        nativeRoot.visibility = View.GONE
        loadingView.visibility = View.VISIBLE
        AdLoader.Builder(activity, adUnitId)
            .forNativeAd { ad ->
                if (activity.isFinishing) {
                    ad.destroy()
                } else {
                    nativeAdView.setNativeAd(ad)
                    loadingView.visibility = View.GONE
                    nativeRoot.visibility = View.VISIBLE
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    AppLogger.debug("TAG NativeAdLoader: $adUnitId ${error.message}")
                    if (hideOnFailure) containerRoot.visibility = hidden
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }
}
