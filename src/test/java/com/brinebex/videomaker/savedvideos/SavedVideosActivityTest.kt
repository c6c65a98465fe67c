/*
 * Drives SavedVideosActivity under Robolectric against files written into gallery folders. Each
 * test writes outputs, opens the screen and waits until its adapter holds the expected pages, then
 * reads the tab titles and RecyclerView item counts. The delete tests register MediaProvider under
 * the "media" authority before writing files. They click the delete button of the Merge page's
 * first cell and answer the captured confirmation intent with RESULT_OK or RESULT_CANCELED. The
 * empty test opens with no files and checks that the empty layout shows while the tab bar does
 * not.
 */
package com.brinebex.videomaker.savedvideos

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.android.providers.media.MediaProvider
import com.brinebex.videomaker.R
import com.brinebex.videomaker.idleUntil
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import utils.FileHelper
import java.io.File
import java.time.Duration

/** SavedVideosActivity: one tab per output folder with its files, delete, empty state. */
@RunWith(RobolectricTestRunner::class)
class SavedVideosActivityTest {
    /**
     * The file's own name is written as its content, so every output is non-empty; mkdirs makes
     * sure the gallery folder exists before the write.
     */
    private fun output(folder: String, name: String) =
        File(FileHelper.getGalleryDirectory(folder).apply { mkdirs() }, name).apply { writeText(name) }

    private fun open(pages: Int): SavedVideosActivity {
        val activity = Robolectric.buildActivity(SavedVideosActivity::class.java).setup().get()
        // With pages above zero, every page must have a view and a size equal to a non-empty
        // fileList, so cells are never counted before a page is loaded; with 0 pages only the
        // names list is checked.
        idleUntil { activity.namesList.size == pages && (pages == 0 || pagesOf(activity).all { it.view != null && it.size == it.fileList.size && it.fileList.isNotEmpty() }) }
        return activity
    }

    private fun pagesOf(activity: SavedVideosActivity) =
        runCatching { activity.viewPagerAdapter.fragmentList.map { it as SavedFoldersFragment } }.getOrDefault(emptyList())

    private fun cells(page: SavedFoldersFragment) = page.requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.adapter!!.itemCount

    private fun tabs(activity: Activity) = activity.findViewById<TabLayout>(R.id.tabLayout)!!.let { t ->
        (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun tabsShowEachFolderAndAll() {
        output("Trim", "a.mp4"); output("Trim", "b.mp4"); output("Merge", "c.mp4")
        val activity = open(3)
        assertEquals(listOf("All", "Trim", "Merge"), tabs(activity))
        // All gathers the three files, Trim holds two and Merge one, in the same order as the
        // tabs.
        assertEquals(listOf(3, 2, 1), pagesOf(activity).map { cells(it) })
        // Made again by the system (a rotation), the screen restores its pages and shows the same tabs.
        val again = Robolectric.buildActivity(SavedVideosActivity::class.java).setup().recreate().get()
        idleUntil { tabs(again) == listOf("All", "Trim", "Merge") }
    }

    /** Delete on the Merge tab's cell; returns the system's confirmation screen it opens, which the test answers as the person. */
    private fun deleteOnMergeTab(activity: SavedVideosActivity): Intent {
        // Index 2 is the Merge page in the order All, Trim, Merge; jumping without smooth scroll
        // and idling the main looper lets the page bind before its first view holder is looked up.
        activity.findViewById<ViewPager2>(R.id.viewPager)!!.setCurrentItem(2, false)
        shadowOf(Looper.getMainLooper()).idle()
        pagesOf(activity)[2].requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.btnDelete)!!.performClick()
        // Android 11+: the media scanner gives the file's uri, and the media store's delete request asks the person.
        idleUntil { shadowOf(activity).peekNextStartedActivity()?.action == "create_delete_request" }
        // Unlike the peek in the wait, nextStartedActivity takes the intent off the shadow's
        // queue.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun deletingTheLastFileOfAFolderDropsItsTab() {
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        output("Trim", "a.mp4"); val merged = output("Merge", "c.mp4")
        val activity = open(3)
        shadowOf(activity).receiveResult(deleteOnMergeTab(activity), Activity.RESULT_OK, null)
        // After RESULT_OK the wait needs both the file gone and the Merge tab dropped; All then
        // holds only a.mp4, hence one cell on page 0.
        idleUntil { !merged.exists() && activity.namesList.size == 2 }
        assertEquals(listOf("All", "Trim"), tabs(activity))
        assertEquals(1, cells(pagesOf(activity)[0]))
    }

    @Test
    fun denyingTheDeleteKeepsTheFile() {
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        output("Trim", "a.mp4"); val merged = output("Merge", "c.mp4")
        val activity = open(3)
        shadowOf(activity).receiveResult(deleteOnMergeTab(activity), Activity.RESULT_CANCELED, null)
        // Idling a fixed second gives any work started by the cancel time to run before the file
        // and tabs are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(merged.exists())
        assertEquals(listOf("All", "Trim", "Merge"), tabs(activity))
        assertEquals(1, cells(pagesOf(activity)[2]))
    }

    @Test
    fun nothingSavedShowsTheEmptyLayout() {
        val activity = open(0)
        idleUntil { activity.findViewById<View>(R.id.emptyLayout)!!.visibility == View.VISIBLE }
        // isShown is false when the tab bar or any of its ancestors is not visible.
        assertFalse(activity.findViewById<View>(R.id.tabLayout)!!.isShown)
    }
}
