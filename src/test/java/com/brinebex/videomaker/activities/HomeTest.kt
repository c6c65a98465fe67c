package com.brinebex.videomaker.activities

import android.Manifest
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.android.providers.media.MediaProvider
import com.brinebex.videomaker.R
import com.brinebex.videomaker.editor.EditorActivity
import com.brinebex.videomaker.idleUntil
import com.brinebex.videomaker.makeClip
import com.brinebex.videomaker.probe
import com.brinebex.videomaker.pickerchooser.PickerBottomSheet
import com.brinebex.videomaker.uwmediapicker.ui.activity.UwMediaPickerDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private fun home(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA
        )
        return activity
    }

    /** Home tool button -> sheet's gallery choice -> picker album -> the clip; returns the tool screen's intent. */
    private fun pickThroughHome(clip: String): Intent {
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        val activity = home()
        activity.requireViewById<View>(R.id.btnTrim).performClick()
        val fm = activity.supportFragmentManager
        idleUntil { fm.findFragmentByTag(PickerBottomSheet::class.java.canonicalName)?.view != null }
        (fm.findFragmentByTag(PickerBottomSheet::class.java.canonicalName) as PickerBottomSheet).binding.tvSavePhoto.performClick()

        var picker: UwMediaPickerDialogFragment? = null
        fun firstCell(): View? {
            picker = fm.fragments.filterIsInstance<UwMediaPickerDialogFragment>().firstOrNull()
            val rv = picker?.view?.findViewById<RecyclerView>(R.id.rvMedia) ?: return null
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 480, 800)
            return rv.getChildAt(0)
        }
        idleUntil { firstCell() != null }
        assertEquals(1, picker!!.mediaBucketsList.size)
        firstCell()!!.performClick()
        // The album's grid replaces the album list: its cell shows the clip's duration, not "Movies (1)".
        idleUntil { firstCell()?.findViewById<TextView>(R.id.tvName)?.text?.toString() == "00:01" }
        firstCell()!!.performClick()

        val started = mutableListOf<Intent>()
        fun editor() = started.firstOrNull { it.component?.className == EditorActivity::class.java.name }
        idleUntil(120) { generateSequence { shadowOf(activity).nextStartedActivity }.toCollection(started); editor() != null }
        assertEquals(activity.getString(R.string.trim), editor()!!.getStringExtra("type"))
        return editor()!!
    }

    private fun movies() = File(Environment.getExternalStorageDirectory(), "Movies").apply { mkdirs() }

    @Test
    fun trimButtonGalleryPickOpensTrimScreenWithTheFile() {
        val clip = makeClip(movies(), "clip.mp4", 1)
        assertEquals(clip, pickThroughHome(clip).getStringExtra("pickedFile"))
    }

    @Test
    fun pickedClipThatIsNotH264IsTranscodedFirst() {
        val clip = makeClip(movies(), "old.mp4", 1, "320x240", true, "-c:v", "mpeg4")
        val picked = pickThroughHome(clip).getStringExtra("pickedFile")!!
        assertTrue(picked != clip && File(picked).exists())
        assertEquals(listOf("h264"), probe(picked, "stream=codec_name").filter { it == "h264" })
    }

    @Test
    fun backClosesTheOpenDrawerElseAsksToExit() {
        val activity = home()
        val drawer = activity.requireViewById<DrawerLayout>(R.id.drawerLayout)
        activity.requireViewById<View>(R.id.btnMenu).performClick()
        // The drawer slides by its drag helper, which moves on computeScroll (a drawing step here).
        idleUntil { drawer.computeScroll(); drawer.isOpen }
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { drawer.computeScroll(); !drawer.isOpen }
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing)

        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog.findViewById<View>(R.id.btnExit))
        assertTrue(dialog.isShowing)
        dialog.requireViewById<View>(R.id.btnCancel).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
    }
}
