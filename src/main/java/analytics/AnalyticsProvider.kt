/*
 * Wraps one FirebaseAnalytics instance in a lazily built singleton. getInstance returns the same
 * provider on each call, and logEvent forwards the name and params unchanged.
 */
package analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** The app's one handle on the analytics service. */
class AnalyticsProvider private constructor() {
    private val analytics = FirebaseAnalytics.getInstance(null)

    fun logEvent(name: String, params: Bundle) = analytics.logEvent(name, params)

    companion object {
        private val shared by lazy { AnalyticsProvider() }

        @JvmStatic
        fun getInstance(): AnalyticsProvider = shared
    }
}
