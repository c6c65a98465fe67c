package ads

import adview.AdViewWrapper
import android.app.Activity
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import config.AdConfig
import logging.AppLogger
import utils.SharedPrefUtils

/**
 * Loads a banner for a screen's ad container. The callback gets the banner and two flags:
 * (true, false) = premium user or no ad to show: hide the container; (false, true) = the ad loaded:
 * put it in the loading view's place.
 */
object BannerAdLoader {
    fun loadBanner(activity: Activity, loadingView: View, callback: (AdViewWrapper, Boolean, Boolean) -> Unit) =
        loadBanner(activity, loadingView, false, activity.resources.displayMetrics.widthPixels, callback)

    fun loadBanner(
        activity: Activity, loadingView: View, collapsible: Boolean, widthPx: Int,
        callback: (AdViewWrapper, Boolean, Boolean) -> Unit
    ) {
        val wrapper = AdViewWrapper(activity)
        if (SharedPrefUtils(activity).isPremium()) {
            callback(wrapper, true, false)
            return
        }
        loadingView.visibility = View.VISIBLE
        AppLogger.debug("TAG BannerAdLoader: loading banner width=$widthPx collapsible=$collapsible")
        wrapper.adView.setAdUnitId(AdConfig.bannerAdRC)
        wrapper.adView.setAdSize(AdSize.BANNER)
        wrapper.adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                if (!activity.isFinishing) callback(wrapper, false, true)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                AppLogger.debug("TAG BannerAdLoader: ${error.message}")
                if (!activity.isFinishing) callback(wrapper, true, false)
            }
        })
        wrapper.adView.loadAd(AdRequest.Builder().build())
    }
}
