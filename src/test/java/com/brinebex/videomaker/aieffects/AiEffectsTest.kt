/*
 * Runs the AI effects screens under Robolectric against a local EffectsServer that serves the
 * catalogue from a JSON file. Before each test, both Retrofit helpers are pointed at paths on that
 * server and the shared EffectsStore list is emptied, because EffectsStore keeps its items between
 * tests. After each test the server is stopped. The tests follow the route from the effects tab
 * through the reels screen to AiEffectsActivity, check the layout shown on a failed load, and
 * check that applying an effect saves a file in the gallery.
 */
package com.brinebex.videomaker.aieffects

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.android.providers.media.MediaProvider
import com.brinebex.videomaker.AppSettings
import com.brinebex.videomaker.R
import com.brinebex.videomaker.activities.MainActivity
import com.brinebex.videomaker.aieffects.api.OfficialRetrofitHelper
import com.brinebex.videomaker.aieffects.api.RetrofitHelper
import com.brinebex.videomaker.aieffects.models.SelectedEffect
import com.brinebex.videomaker.aieffects.models.effects.Item
import com.brinebex.videomaker.home.effects.EffectsFragment
import com.brinebex.videomaker.home.reels.ReelsAdapter
import com.brinebex.videomaker.home.reels.VideoReelsActivity
import com.brinebex.videomaker.idleUntil
import com.brinebex.videomaker.makeClip
import com.brinebex.videomaker.mediaUriOf
import com.google.android.material.tabs.TabLayout
import effectsserver.EffectsServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import shared.EffectsStore
import utils.FileHelper
import utils.SharedPrefUtils
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AiEffectsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: EffectsServer

    @Before
    fun startServer() {
        server = EffectsServer.start("stubs/effectsserver/effects.json")
        // The base URLs are set before any activity or fragment is built, because the fragment
        // starts loading as soon as it is shown.
        RetrofitHelper.baseUrl = server.base + "/aieffects/"
        OfficialRetrofitHelper.baseUrl = server.base + "/v1/effects/"
        // Clearing here keeps items added by one test, such as those in
        // reelsWithUploadKeysOpenAtTheChosenReel, out of the next test.
        EffectsStore.effects.clear()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Adds EffectsFragment to a started MainActivity with commitNow, then waits through idleUntil,
     * with a limit of 20, until the loading view stops being visible. This covers both a
     * successful load and the error case in serverErrorShowsErrorLayout.
     */
    private fun showEffects(): Pair<MainActivity, View> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = EffectsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idleUntil(20) { fragment.requireView().findViewById<View>(R.id.loading)!!.visibility != View.VISIBLE }
        return activity to fragment.requireView()
    }

    /** The catalogue comes from the stand-in as tabs; a tap opens the reels at that effect, whose button leads to the effect screen. */
    @Test
    fun catalogueTabsOpenReelsAndEffectScreen() {
        val (activity, view) = showEffects()
        val tabs = view.findViewById<TabLayout>(R.id.tabLayout)!!
        assertEquals(listOf("Trending", "AI Portrait", "Split Screen", "Clone & Glitch"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        val pager = view.findViewById<ViewPager2>(R.id.viewPager)!!
        // The grid is looked up again on each check, because the pager may lay out its page after
        // the tabs appear; the second of its three cells is then tapped.
        idleUntil(10) { findGrid(pager)?.childCount == 3 }
        findGrid(pager)!!.getChildAt(1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VideoReelsActivity::class.java.name, started.component!!.className)
        assertEquals("Big Smile", EffectsStore.selectedItem!!.title)

        val reels = Robolectric.buildActivity(VideoReelsActivity::class.java, started).setup().get()
        // The reels pager must open at the selected item's index in the reels screen's own list,
        // which can differ from its index in the catalogue.
        assertEquals(reels.items.indexOf(EffectsStore.selectedItem), reels.binding.viewPager.currentItem)
        idleUntil(10) { reels.player != null }
        // The first page shown holds the playing reel.
        val page = reels.videoReelsAdapter.holders[reels.currentPosition] as ReelsAdapter.ViewHolder
        // The test waits until this page's player view holds the activity's player and that player
        // reports it is playing.
        idleUntil(10) { page.binding.playerView.player === reels.player && reels.player!!.isPlaying }
        reels.binding.actionButton.performClick()
        val pick = shadowOf(reels).nextStartedActivityForResult
        // The picker answers with the clip's MediaStore uri, as GetContent does.
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        val clip = makeClip(File(Environment.getExternalStorageDirectory(), "Movies").apply { mkdirs() }, "in.mp4", 1)
        shadowOf(reels).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(mediaUriOf(reels, clip)))
        val effect = shadowOf(reels).nextStartedActivity
        assertEquals(AiEffectsActivity::class.java.name, effect.component!!.className)
        assertEquals(clip, effect.getStringExtra("pickedFile"))
        // Picking "Big Smile" must leave the effect stored in AppSettings under the name "smile".
        assertEquals("smile", AppSettings.selectedEffect!!.name)
    }

    /** With upload keys, a non-premium list gets ad slots and a front item; a premium one opens its first reel at 0. */
    @Test
    fun reelsWithUploadKeysOpenAtTheChosenReel() {
        // Each reel's media URL points at the server's /media path; the name is used for both
        // title fields, and the remaining arguments are fixed.
        fun reel(name: String) = Item("${server.base}/media/$name.mp4", "", name, name, 0, 0, 1, false)
        // AppSettings keeps these keys between tests, so the finally block puts them back to empty
        // strings even when an assertion fails.
        AppSettings.uploadKey = "key"; AppSettings.uploadSecret = "secret"
        try {
            EffectsStore.effects += reel("dance")
            EffectsStore.selectedItem = EffectsStore.effects[0]
            val single = Robolectric.buildActivity(VideoReelsActivity::class.java).setup().get()
            // For a non-premium user the current page need not be 0, so the test reads the item on
            // the current page and checks its name.
            assertEquals("dance", single.items[single.binding.viewPager.currentItem].name)
            // After the premium flag is stored and a second reel is added, a newly built reels
            // screen must start on page 0.
            SharedPrefUtils(single).putBoolean("SFisPremiumPurchased", true)
            EffectsStore.effects += reel("smile")
            assertEquals(0, Robolectric.buildActivity(VideoReelsActivity::class.java).setup().get().binding.viewPager.currentItem)
        } finally {
            AppSettings.uploadKey = ""; AppSettings.uploadSecret = ""
        }
    }

    @Test
    fun serverErrorShowsErrorLayout() {
        // The catalogue helper is pointed at a path the server does not serve, so the load fails
        // and the error layout must be visible.
        RetrofitHelper.baseUrl = server.base + "/missing/"
        val (_, view) = showEffects()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.layout)!!.visibility)
    }

    /** Apply: create, poll until done, download, save in "AI Effects", process-complete dialog. */
    @Test
    fun applyEffectSavesResult() {
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        val clip = makeClip(tmp.root, "in.mp4", 1)
        AppSettings.selectedEffect = SelectedEffect(0, "", "anime", false)
        val intent = Intent().putExtra("pickedFile", clip)
        val activity = Robolectric.buildActivity(AiEffectsActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)!!
        // The test waits for the adapter to report four pages; the pager must then rest on page 1,
        // not page 0.
        idleUntil(20) { pager.adapter?.itemCount == 4 }
        assertEquals(1, pager.currentItem)
        // A page whose view is made again keeps one grid spacing.
        val fm = activity.supportFragmentManager
        // The first fragment that has a view is detached and attached again, which rebuilds its
        // view while keeping the same fragment instance.
        val page = fm.fragments.filterIsInstance<AiEffectFragment>().first { it.view != null }
        fm.beginTransaction().detach(page).commitNow()
        fm.beginTransaction().attach(page).commitNow()
        assertEquals(1, page.requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.itemDecorationCount)
        activity.findViewById<View>(R.id.btnApply)!!.performClick()
        // After Apply, the test waits with a limit of 30 for the completion dialog. The "AI
        // Effects" gallery folder must then hold exactly one file, with the same bytes as the
        // input clip.
        idleUntil(30) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val saved = FileHelper.getGalleryDirectory("AI Effects").listFiles()!!.single()
        assertArrayEquals(File(clip).readBytes(), saved.readBytes())
    }

    /**
     * Searches the views depth-first and returns the first RecyclerView with id recyclerView that
     * is shown. The isShown check skips grids in pager pages that are hidden, so the grid that is
     * found belongs to the visible tab.
     */
    private fun findGrid(v: View): RecyclerView? = when {
        v is RecyclerView && v.id == R.id.recyclerView && v.isShown -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findGrid(v.getChildAt(it)) }
        else -> null
    }
}
