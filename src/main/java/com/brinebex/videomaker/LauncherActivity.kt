/*
 * Routes the app's start. It reads the SFOnBoarding flag and opens the home screen when the flag
 * is true, onboarding otherwise. It then finishes itself, so Back from either screen does not
 * return here.
 */
package com.brinebex.videomaker

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brinebex.videomaker.activities.MainActivity
import com.brinebex.videomaker.onboarding.OnBoardingActivity
import utils.SharedPrefUtils

/** The start: onboarding until it has been completed once, then the home screen. */
class LauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val onBoarded = SharedPrefUtils(this).getBoolean("SFOnBoarding")
        startActivity(Intent(this, if (onBoarded) MainActivity::class.java else OnBoardingActivity::class.java))
        finish()
    }
}
