/*
 * A thin wrapper over one private SharedPreferences file: unset booleans read as false, and writes
 * are applied asynchronously.
 */
package utils

import android.content.Context
import android.content.SharedPreferences

/** The app's one preferences file. Flags: SFisPremiumPurchased, SFOnBoarding, SFFirstOnBoarding, SFUserAgreement, SFReelsIntro. */
class SharedPrefUtils(context: Context) {
    /**
     * Uses the application context, so holding this object keeps no activity alive.
     */
    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun isPremium(): Boolean = getBoolean(IS_PREMIUM)

    companion object {
        const val PREFS_NAME = "app_prefs"
        const val IS_PREMIUM = "SFisPremiumPurchased"
    }
}
