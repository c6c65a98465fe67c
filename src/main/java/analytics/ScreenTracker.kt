package analytics

import android.os.Bundle

/** Reports that a screen was shown. */
class ScreenTracker(private val provider: AnalyticsProvider) {
    fun trackScreen(screenName: String) {
        provider.logEvent("screen_view", Bundle().apply { putString("screen_name", screenName) })
    }
}
