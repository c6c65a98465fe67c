/*
 * Checks where the launcher routes. A fresh install goes to onboarding, and home once the
 * onboarding flag is stored. Each route() call builds a new launcher, which must finish itself
 * after starting the next screen.
 */
package com.brinebex.videomaker

import org.robolectric.RuntimeEnvironment
import com.brinebex.videomaker.activities.MainActivity
import com.brinebex.videomaker.onboarding.OnBoardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import utils.SharedPrefUtils

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private fun route(): String {
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        assertTrue(controller.get().isFinishing)
        return shadowOf(controller.get()).nextStartedActivity.component!!.className
    }

    @Test
    fun opensOnboardingUntilItIsDoneThenHome() {
        assertEquals(OnBoardingActivity::class.java.name, route())
        // Stores the flag through the same preferences wrapper the app reads, so the second launch
        // sees it.
        SharedPrefUtils(RuntimeEnvironment.getApplication()).putBoolean("SFOnBoarding", true)
        assertEquals(MainActivity::class.java.name, route())
    }
}
