/*
 * Drives ChartletActivity and MusicFragment under Robolectric through their buttons and lists. The
 * chartlet test adds a text item, a sticker and a text-and-image item, then reads the data back
 * from the chartlet view. It then deletes one item, checks that the navigation line and the
 * selection follow, and repeats an add on a recreated activity. The music test mounts
 * MusicFragment once with two items and once with none, and compares the child list with the
 * parent's no-data layout.
 */
package com.brinebex.videomaker.chartlet

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.R
import com.brinebex.videomaker.music.MusicFragment
import com.brinebex.videomaker.music.MusicSubFragment
import model.MusicItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChartletMusicTest {
    /**
     * Runs all pending main-looper tasks, so fragment transactions and layouts posted by a click
     * finish before anything is checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Text, sticker (picked in the grid, then confirmed), text-and-image, delete; the navigation line follows. */
    @Test
    fun chartletAddsAndDeletesItems() {
        val activity = Robolectric.buildActivity(ChartletActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnAddText)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The text is entered with spaces around it, and the stored chartlet text must be "Hello",
        // so the input is trimmed when it is saved.
        findEditText(dialog.window!!.decorView)!!.setText(" Hello ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.findViewById<View>(R.id.btnSticker)!!.performClick()
        idle()
        val grid = activity.selectFragment.requireView().findViewById<RecyclerView>(R.id.iv)!!
        // The sticker grid must report 168 items; the third cell's image is tapped to pick it, and
        // only Confirm adds it.
        assertEquals(168, grid.adapter!!.itemCount)
        grid.getChildAt(2).findViewById<View>(R.id.ivItem)!!.performClick()
        activity.findViewById<View>(R.id.btnConfirm)!!.performClick()
        activity.findViewById<View>(R.id.btnTextAndImage)!!.performClick()
        idle()
        val chartlets = activity.chartletFragment.chartletView.data
        // The items keep the order in which they were added. Text-only has no image, the sticker
        // has no text, and text-and-image carries both "Text" and an image path.
        assertEquals(listOf("Hello", null, "Text"), chartlets.map { it.text })
        assertEquals(listOf(null, "stickers/emoji_celebration_0003.png", "stickers/emoji_smileys_0001.png"), chartlets.map { it.imagePath })
        // Delete leaves two items in the navigation line and clears the selected path in the
        // select fragment.
        activity.findViewById<View>(R.id.btnDelete)!!.performClick()
        assertEquals(2, activity.chartletFragment.navigationLineView.chartlets.size)
        assertEquals(null, activity.selectFragment.getSelectivePath())
        // Made again by the system (a rotation), the screen keeps its two fragments and adds to the restored one.
        val again = Robolectric.buildActivity(ChartletActivity::class.java).setup().recreate().get()
        assertEquals(2, again.supportFragmentManager.fragments.size)
        again.findViewById<View>(R.id.btnTextAndImage)!!.performClick()
        assertEquals(1, again.chartletFragment.chartletView.data.size)
    }

    /** The list shows its items; an empty list shows the parent's no-data layout. */
    @Test
    fun musicListAndEmptyState() {
        for (items in listOf(listOf(MusicItem("Song A", "/a.mp3", 65_000), MusicItem("Song B", "/b.mp3", 3_000)), emptyList())) {
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            // The app theme is set on a plain FragmentActivity so the fragment's themed views can
            // inflate.
            activity.setTheme(R.style.AppTheme)
            val music = MusicFragment().apply { musicItems = items }
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, music).commitNow()
            idle()
            val sub = music.childFragmentManager.fragments.single() as MusicSubFragment
            assertEquals(items.size, sub.binding.rvMusic.adapter!!.itemCount)
            // A child count equal to the item count requires every row to be laid out, and both
            // counts are 0 for the empty list.
            assertEquals(items.size, sub.binding.rvMusic.childCount)
            val noData = music.requireView().findViewById<View>(R.id.noDataLayout)!!.visibility
            assertEquals(if (items.isEmpty()) View.VISIBLE else View.GONE, noData)
        }
    }

    /**
     * Searches the dialog's view tree depth-first and returns the first EditText found, or null if
     * there is none.
     */
    private fun findEditText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEditText(v.getChildAt(it)) }
        else -> null
    }
}
