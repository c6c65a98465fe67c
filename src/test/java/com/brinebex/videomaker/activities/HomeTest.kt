/*
 * Drives the home screen end to end under Robolectric. A tool button opens the picker sheet.
 * Gallery and camera choices must reach the trim screen with a usable file, and clips that are not
 * H.264 are transcoded first. Back handling covers the drawer and the exit dialog. The clips are
 * real files made by ffmpeg in the emulated Movies folder, and waits poll the main looper because
 * picking and transcoding finish in the background.
 */
package com.brinebex.videomaker.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.android.providers.media.MediaProvider
import com.arthenica.ffmpegkit.FFmpegKit
import com.brinebex.videomaker.R
import com.brinebex.videomaker.editor.EditorActivity
import com.brinebex.videomaker.idleUntil
import com.brinebex.videomaker.installCamera
import com.brinebex.videomaker.makeClip
import com.brinebex.videomaker.mediaUriOf
import com.brinebex.videomaker.pickFirstClip
import com.brinebex.videomaker.probe
import com.brinebex.videomaker.recordInto
import com.brinebex.videomaker.pickerchooser.PickerBottomSheet
import com.brinebex.videomaker.uwmediapicker.ui.activity.UwMediaPickerDialogFragment
import dialogs.ConversionProgressDialog
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private fun home(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Granted after setup, so the permissions count for checks made from then on, such as when
        // a tool is chosen.
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA
        )
        return activity
    }

    /** Home's Trim button -> the picker sheet. */
    private fun sheet(activity: MainActivity): PickerBottomSheet {
        activity.requireViewById<View>(R.id.btnTrim).performClick()
        val fm = activity.supportFragmentManager
        // The sheet is added asynchronously through the fragment manager, so the test waits until
        // its view exists; its tag is the class's canonical name.
        idleUntil { fm.findFragmentByTag(PickerBottomSheet::class.java.canonicalName)?.view != null }
        return fm.findFragmentByTag(PickerBottomSheet::class.java.canonicalName) as PickerBottomSheet
    }

    /** Home tool button -> sheet's gallery choice -> picker album -> the clip; returns the home screen. */
    private fun pickThroughHome(): MainActivity {
        // Registers the media provider so the picker's MediaStore queries can find the clip in
        // Movies.
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        val activity = home()
        sheet(activity).binding.tvSavePhoto.performClick()
        pickFirstClip(activity.supportFragmentManager)
        // Only the clip made by this test exists, so the picker must list exactly one album.
        assertEquals(1, activity.supportFragmentManager.fragments.filterIsInstance<UwMediaPickerDialogFragment>().single().mediaBucketsList.size)
        return activity
    }

    /** The trim screen's intent, once the home screen starts it. */
    private fun trimScreen(activity: MainActivity): Intent {
        val started = mutableListOf<Intent>()
        fun editor() = started.firstOrNull { it.component?.className == EditorActivity::class.java.name }
        // Each pass drains every intent started so far into the list, because other activities may
        // start before the editor. nextStartedActivity returns null once drained, which ends the
        // sequence. The 120 seconds leave room for a transcode.
        idleUntil(120) { generateSequence { shadowOf(activity).nextStartedActivity }.toCollection(started); editor() != null }
        assertEquals(activity.getString(R.string.trim), editor()!!.getStringExtra("type"))
        return editor()!!
    }

    /**
     * Robolectric gives each test fresh folders, so Movies is created anew every time.
     */
    private fun movies() = File(Environment.getExternalStorageDirectory(), "Movies").apply { mkdirs() }

    @Test
    fun trimButtonGalleryPickOpensTrimScreenWithTheFile() {
        val clip = makeClip(movies(), "clip.mp4", 1)
        assertEquals(clip, trimScreen(pickThroughHome()).getStringExtra("pickedFile"))
    }

    @Test
    fun cameraClipReachesTheTrimScreenAsItsFile() {
        val clip = makeClip(movies(), "cam.mp4", 1)
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        val activity = home()
        installCamera(activity)
        sheet(activity).binding.tvCamera.performClick()
        // The capture request is recorded rather than run, so the test can answer it itself with
        // receiveResult.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.intent.action)
        // The camera answers with its video's content uri, as camera apps do.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(mediaUriOf(activity, clip)))
        // The trim screen gets the file path behind the content uri, not the uri itself.
        assertEquals(clip, trimScreen(activity).getStringExtra("pickedFile"))
    }

    @Test
    fun cameraThatRecordsIntoTheGivenFileReachesTheTrimScreen() {
        val clip = makeClip(movies(), "rec.mp4", 1)
        // No media provider is registered here; the camera writes through the output uri the app
        // handed out, via the content resolver.
        val activity = home()
        installCamera(activity)
        sheet(activity).binding.tvCamera.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The camera records into the file it was given and answers with no uri.
        recordInto(activity, request.intent, clip)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        // The picked path is the file the app gave the camera, not the clip's path, so their
        // contents are compared instead.
        assertArrayEquals(File(clip).readBytes(), File(trimScreen(activity).getStringExtra("pickedFile")!!).readBytes())
    }

    @Test
    fun pickedClipThatIsNotH264IsTranscodedFirst() {
        // The trailing codec arguments make the clip MPEG-4 Part 2 instead of H.264.
        val clip = makeClip(movies(), "old.mp4", 1, "320x240", true, "-c:v", "mpeg4")
        val picked = trimScreen(pickThroughHome()).getStringExtra("pickedFile")!!
        assertTrue(picked != clip && File(picked).exists())
        // The audio stream's codec is among the listed lines too, so only the h264 rows are kept;
        // exactly one must remain.
        assertEquals(listOf("h264"), probe(picked, "stream=codec_name").filter { it == "h264" })
    }

    @Test
    fun backingOutOfATranscodeToastsAndTheAppGoesOn() {
        // Thirty seconds at 640x480 keeps the transcode running long enough to be cancelled
        // midway.
        makeClip(movies(), "long.mp4", 30, "640x480", true, "-c:v", "mpeg4")
        val activity = pickThroughHome()
        // Waits for both the progress dialog and an FFmpeg session with no return code yet,
        // meaning one is still running.
        idleUntil { ShadowDialog.getLatestDialog() is ConversionProgressDialog && FFmpegKit.listSessions().any { it.returnCode == null } }
        ShadowDialog.getLatestDialog().cancel()
        // Cancelling must surface the processing-error toast while the home screen stays open.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_processing_video_file) }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backClosesTheOpenDrawerElseAsksToExit() {
        val activity = home()
        val drawer = activity.requireViewById<DrawerLayout>(R.id.drawerLayout)
        activity.requireViewById<View>(R.id.btnMenu).performClick()
        // The drawer slides by its drag helper, which moves on computeScroll (a drawing step here).
        idleUntil { drawer.computeScroll(); drawer.isOpen }
        // With the drawer open, back closes it instead of showing the exit dialog.
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { drawer.computeScroll(); !drawer.isOpen }
        // Either no dialog was ever made, or the latest one is not showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing)

        // The second back, with the drawer shut, opens the exit dialog; Cancel dismisses it and
        // home stays alive.
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog.findViewById<View>(R.id.btnExit))
        assertTrue(dialog.isShowing)
        dialog.requireViewById<View>(R.id.btnCancel).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun rateInTheExitDialogWithNoStoreAppGoesOn() {
        val activity = home()
        // With checkActivities on, startActivity throws when nothing resolves the intent, so the
        // Rate button's store intent fails as it would with no store app.
        shadowOf(activity.application).checkActivities(true)
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.btnRate).performClick()
        // The app catches that failure and shows this toast instead of crashing.
        assertEquals("No app found to open this", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
