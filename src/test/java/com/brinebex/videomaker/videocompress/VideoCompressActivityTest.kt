/*
 * Exercises VideoCompressActivity on clips made by makeClip and checks outputs in the Compressed
 * gallery folder with the probe helper. open passes the clip path as the pickedFile extra.
 * compressed empties that folder, presses Done and waits until the dialog field is cleared and a
 * file appears, then returns the single output. The tests cover the spinner's choices in quality
 * and size modes, a camera pick and the player's release, a video change through the picker and
 * cancelling a running FFmpegKit session. They also cover the size target and the cleanup alarm
 * scheduled when the screen finishes.
 */
package com.brinebex.videomaker.videocompress

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Spinner
import com.android.providers.media.MediaProvider
import com.brinebex.videomaker.R
import com.brinebex.videomaker.idleUntil
import com.brinebex.videomaker.installCamera
import com.brinebex.videomaker.makeClip
import com.brinebex.videomaker.pickFirstClip
import com.brinebex.videomaker.pickerchooser.PickerBottomSheet
import com.brinebex.videomaker.probe
import com.brinebex.videomaker.recordInto
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import utils.FileHelper
import java.io.File

/** VideoCompressActivity: the offered choices, quality and size compression, the cache cleanup alarm. */
@RunWith(RobolectricTestRunner::class)
class VideoCompressActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    /** A noisy 1280x720 clip of about 5 MB, so both quality and size are offered. */
    private fun open(
        clip: String = makeClip(tmp.root, "clip.mp4", 3, "1280x720", true, "-vf", "noise=alls=40:allf=t", "-b:v", "8M")
    ): VideoCompressActivity {
        val intent = Intent(context, VideoCompressActivity::class.java).putExtra("pickedFile", clip)
        return Robolectric.buildActivity(VideoCompressActivity::class.java, intent).setup().get()
    }

    /**
     * Lists the spinner adapter's items as strings for whichever mode, quality or size, is
     * selected.
     */
    private fun choices(activity: VideoCompressActivity) = activity.findViewById<Spinner>(R.id.spinner)!!.adapter.let { a ->
        (0 until a.count).map { a.getItem(it).toString() }
    }

    private fun compressed(activity: VideoCompressActivity): File {
        val dir = FileHelper.getGalleryDirectory("Compressed")
        // Clearing old outputs first lets single() below find exactly the file from this press;
        // listFiles gives null when the folder is absent, which the safe call skips.
        dir.listFiles()?.forEach { it.delete() }
        activity.findViewById<View>(R.id.btnDone)!!.performClick()
        // The wait passes only once the activity has set its dialog field to null and at least one
        // file is present.
        idleUntil { activity.dialog == null && dir.listFiles().orEmpty().isNotEmpty() }
        return dir.listFiles()!!.single()
    }

    @Test
    fun offersOnlyChoicesTheVideoAllowsAndASmallClipCompresses() {
        val activity = open()
        assertEquals(listOf("240p", "360p", "480p", "720p", "1080p"), choices(activity))
        activity.binding.rbSize.performClick()
        // After the switch to size mode, the same spinner offers only the megabyte targets 1 MB
        // and 2 MB for this clip.
        assertEquals(listOf("1 MB", "2 MB"), choices(activity))
        // For a one-second default clip the size radio button is gone and only 240p is offered;
        // compressing it gives a 320x240 stream.
        val small = open(makeClip(tmp.root, "small.mp4", 1))
        assertEquals(View.GONE, small.binding.rbSize.visibility)
        assertEquals(listOf("240p"), choices(small))
        assertEquals(listOf("320,240"), probe(compressed(small).path, "stream=width,height"))
        // Below every listed quality the clip keeps its own lines.
        val tiny = open(makeClip(tmp.root, "tiny.mp4", 1, "160x120"))
        assertEquals(emptyList<String>(), choices(tiny))
        assertEquals(listOf("160,120"), probe(compressed(tiny).path, "stream=width,height"))
    }

    @Test
    fun withoutAVideoPlayDoesNothingThenACameraClipLoadsAndIsReleasedOnLeaving() {
        // No pickedFile extra, so the screen starts with no video selected.
        val screen = Robolectric.buildActivity(VideoCompressActivity::class.java, Intent(context, VideoCompressActivity::class.java)).setup()
        val activity = screen.get()
        // Pressing play with nothing loaded must not throw; the test simply goes on.
        activity.binding.clVideo.btnPlayPause.performClick()
        installCamera(activity)
        activity.binding.btnChangeVideo.performClick()
        val fm = activity.supportFragmentManager
        idleUntil { fm.fragments.any { it is PickerBottomSheet && it.view != null } }
        fm.fragments.filterIsInstance<PickerBottomSheet>().single().binding.tvCamera.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The camera records into the file it was given and answers with no uri.
        val clip = makeClip(tmp.root, "rec.mp4", 1)
        recordInto(activity, request.intent, clip)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        // Byte equality shows that the activity's selected file holds exactly what the camera
        // wrote, whether it is that same file or a copy.
        assertArrayEquals(File(clip).readBytes(), File(activity.selectedFilesList.single()).readBytes())
        // The playback looper's thread is captured before teardown, and its ending after destroy
        // shows that the player was released.
        val playback = activity.exoPlayer.playbackLooper.thread
        screen.pause().stop().destroy()
        idleUntil { !playback.isAlive }
    }

    @Test
    fun qualityCompressionGivesTheChosenLines() {
        val activity = open()
        // Position 2 is 480p; 480 lines at the source's 16:9 give 480*1280/720 = 853.3, stored as
        // the even width 854.
        activity.findViewById<Spinner>(R.id.spinner)!!.setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("854,480"), probe(compressed(activity).path, "stream=width,height"))
    }

    @Test
    fun changingTheVideoAfterSizeCompressesByTheShownQuality() {
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        // A 3 s 1280x720 noisy clip under Movies on external storage, which the picker can list
        // through the registered media provider.
        makeClip(File(Environment.getExternalStorageDirectory(), "Movies").apply { mkdirs() }, "next.mp4", 3, "1280x720", true, "-vf", "noise=alls=40:allf=t", "-b:v", "8M")
        val activity = open()
        activity.binding.rbSize.performClick()
        activity.binding.btnChangeVideo.performClick()
        val fm = activity.supportFragmentManager
        idleUntil { fm.fragments.any { it is PickerBottomSheet && it.view != null } }
        fm.fragments.filterIsInstance<PickerBottomSheet>().single().binding.tvSavePhoto.performClick()
        pickFirstClip(fm)
        // The wait ends when the spinner again starts with 240p, i.e. quality choices are shown
        // after the change; 240*1280/720 = 426.7 gives the even width 426.
        idleUntil { choices(activity).firstOrNull() == "240p" }
        assertEquals(listOf("426,240"), probe(compressed(activity).path, "stream=width,height"))
    }

    @Test
    fun cancelStopsFfmpegLeavesNoOutputAndTheScreenStillWorks() {
        val activity = open()
        activity.findViewById<View>(R.id.btnDone)!!.performClick()
        // The session started by Done is the last one FFmpegKit lists.
        val session = FFmpegKit.listSessions().last()
        activity.layoutMergingBinding!!.btnCancel.performClick()
        idleUntil(10) { session.returnCode != null }
        // A non-null return code means the session ended, and isCancel shows it ended by
        // cancellation rather than success or failure.
        assertTrue(ReturnCode.isCancel(session.returnCode))
        assertFalse(activity.dialog!!.isShowing)
        // Both the staging folder from getOutputDirectory and the gallery folder must stay empty
        // after a cancel; calling compressed afterwards shows a new run still completes.
        idleUntil(5) { FileHelper.getOutputDirectory("Compressed", activity, false).listFiles().isNullOrEmpty() }
        assertTrue(FileHelper.getGalleryDirectory("Compressed").listFiles().isNullOrEmpty())
        compressed(activity)
    }

    @Test
    fun sizeCompressionStaysWithinTheTarget() {
        val activity = open()
        activity.binding.rbSize.performClick()
        val out = compressed(activity)
        // The output may exceed 1 MB by at most 5%: 1024*1024*105/100 = 1,101,004 bytes after
        // integer division.
        assertTrue(out.length() <= 1024 * 1024 * 105 / 100)
    }

    @Test
    fun cleanupAlarmDeletesCachedMedia() {
        val activity = open()
        // One file in the external cache's camera folder and one in the internal cache, both of
        // which the alarm must clear.
        val cached = listOf(File(context.externalCacheDir, "camera/VID_1.mp4"), File(context.cacheDir, "picked_1.mp4"))
        cached.forEach { it.parentFile!!.mkdirs(); it.writeText("x") }
        activity.finish()
        // single() fails unless finishing left exactly one scheduled alarm.
        val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.interval)
        // Sending the operation runs the alarm's target at once instead of waiting the twelve-hour
        // interval.
        alarm.operation!!.send()
        idleUntil { cached.none { it.exists() } }
    }
}
