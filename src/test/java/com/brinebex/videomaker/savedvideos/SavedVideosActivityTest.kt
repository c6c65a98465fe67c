package com.brinebex.videomaker.savedvideos

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.brinebex.videomaker.R
import com.brinebex.videomaker.idleUntil
import com.google.android.material.tabs.TabLayout
import gallery.ScanCompletedListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import utils.FileHelper
import java.io.File

/** J13 through SavedVideosActivity: one tab per output folder with its files, delete, empty state. */
@RunWith(RobolectricTestRunner::class)
class SavedVideosActivityTest {
    private fun output(folder: String, name: String) =
        File(FileHelper.getGalleryDirectory(folder).apply { mkdirs() }, name).apply { writeText(name) }

    private fun open(pages: Int): SavedVideosActivity {
        val activity = Robolectric.buildActivity(SavedVideosActivity::class.java).setup().get()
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
        assertEquals(listOf(3, 2, 1), pagesOf(activity).map { cells(it) })
    }

    @Test
    fun deletingTheLastFileOfAFolderDropsItsTab() {
        output("Trim", "a.mp4"); val merged = output("Merge", "c.mp4")
        val activity = open(3)
        activity.findViewById<ViewPager2>(R.id.viewPager)!!.setCurrentItem(2, false)
        shadowOf(Looper.getMainLooper()).idle()
        val mergePage = pagesOf(activity)[2]
        mergePage.requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.btnDelete)!!.performClick()
        // Android 11+: the file goes to the media scanner, whose answer (Robolectric's never comes) starts the delete request.
        assertTrue(merged.path in ShadowMediaScannerConnection.getSavedPaths())
        ScanCompletedListener(activity, arrayListOf()).onScanCompleted(merged.path, null)
        idleUntil { !merged.exists() && activity.namesList.size == 2 }
        assertEquals(listOf("All", "Trim"), tabs(activity))
        assertEquals(1, cells(pagesOf(activity)[0]))
    }

    @Test
    fun nothingSavedShowsTheEmptyLayout() {
        val activity = open(0)
        idleUntil { activity.findViewById<View>(R.id.emptyLayout)!!.visibility == View.VISIBLE }
        assertFalse(activity.findViewById<View>(R.id.tabLayout)!!.isShown)
    }
}
