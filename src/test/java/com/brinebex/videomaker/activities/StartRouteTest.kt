/*
 * Walks the first-run screens under Robolectric and checks where each button leads and which
 * SharedPreferences flags it leaves behind. Each test builds an activity, clicks a button, and
 * then builds the next activity from the intent that click started. This follows the route from
 * onboarding to the premium screen to MainActivity. The prefs field reads the same application
 * preferences that the activities write, so the flags can be checked after each step.
 */
package com.brinebex.videomaker.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.brinebex.videomaker.R
import com.brinebex.videomaker.onboarding.OnBoardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import utils.SharedPrefUtils

@RunWith(RobolectricTestRunner::class)
class StartRouteTest {
    private val prefs = SharedPrefUtils(RuntimeEnvironment.getApplication())

    /**
     * Clicks the view with the given id, requires that the click finished the current activity,
     * and returns the intent it started for the next screen.
     */
    private fun click(activity: Activity, id: Int): Intent {
        activity.requireViewById<View>(id).performClick()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun skipGoesThroughPremiumToHome() {
        val onboarding = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        val toPremium = click(onboarding, R.id.btnSkip)
        assertEquals(PremiumActivity::class.java.name, toPremium.component!!.className)
        // Skipping must store the onboarding flag before the premium screen is built from the
        // returned intent.
        assertTrue(prefs.getBoolean("SFOnBoarding"))

        val premium = Robolectric.buildActivity(PremiumActivity::class.java, toPremium).setup().get()
        // Buy is clicked first, and the purchase flag must still be false afterwards, so only the
        // close button moves the user on to MainActivity.
        premium.requireViewById<View>(R.id.btnBuy).performClick()
        assertFalse(prefs.getBoolean("SFisPremiumPurchased"))
        val toHome = click(premium, R.id.btnClose)
        assertEquals(MainActivity::class.java.name, toHome.component!!.className)
        // Building MainActivity from the returned intent only needs to succeed; nothing on it is
        // checked.
        Robolectric.buildActivity(MainActivity::class.java, toHome).setup()
    }

    @Test
    fun nextWalksThePagesThenLeaves() {
        val onboarding = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        val pager = onboarding.requireViewById<ViewPager>(R.id.slideViewPager)
        // The two Next taps move the pager from page 0 to page 2 and do not finish the activity;
        // the third tap, on page 2, finishes it and opens the premium screen.
        repeat(2) { onboarding.requireViewById<View>(R.id.btnNext).performClick() }
        assertEquals(2, pager.currentItem)
        assertFalse(onboarding.isFinishing)
        assertEquals(PremiumActivity::class.java.name, click(onboarding, R.id.btnNext).component!!.className)
    }

    @Test
    fun agreementButtonsBothGoToPremiumAndOnlyAgreeStoresIt() {
        // Each button gets a fresh activity, because click() finishes the activity it acts on.
        val closed = Robolectric.buildActivity(UserAgreementActivity::class.java).setup().get()
        assertEquals(PremiumActivity::class.java.name, click(closed, R.id.closeButton).component!!.className)
        // Closing must not store the agreement flag, while Agree on the second activity must store
        // it.
        assertFalse(prefs.getBoolean("SFUserAgreement"))

        val agreed = Robolectric.buildActivity(UserAgreementActivity::class.java).setup().get()
        assertEquals(PremiumActivity::class.java.name, click(agreed, R.id.agreeButton).component!!.className)
        assertTrue(prefs.getBoolean("SFUserAgreement"))
    }
}
