package ads

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import config.AdConfig
import logging.AppLogger
import utils.SharedPrefUtils

/** Preloads the full-screen ad for non-premium users when a screen opens, and shows it before an action. */
object InterstitialAdManager {
    private var ad: InterstitialAd? = null

    fun load(activity: Activity) {
        if (SharedPrefUtils(activity).isPremium() || ad != null) return
        AdConfig.adFailedToLoad = false
        InterstitialAd.load(activity, AdConfig.interstitialAdRC, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(loaded: InterstitialAd) {
                    ad = loaded
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    AppLogger.debug("TAG InterstitialAdManager: ${error.message}")
                    AdConfig.adFailedToLoad = true
                }
            })
    }

    /** Shows the preloaded ad (never for premium users), then runs the action. */
    fun show(activity: Activity, onDone: () -> Unit) {
        val loaded = ad
        if (loaded != null && !SharedPrefUtils(activity).isPremium()) {
            ad = null
            loaded.show(activity)
        }
        onDone()
    }
}
