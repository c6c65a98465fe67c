/*
 * Runs EditorActivity in its trim, cut, split, merge and editor modes on clips made by makeClip,
 * and checks each saved file by probing its duration. setUp registers MediaProvider, sets the
 * watermark image and clears FileHelper.isFunctionalityPerformed. saved() waits on that flag
 * together with the number of files in the gallery folder. open() builds the intent the activity
 * expects and waits until the player is ready and the layout has a width, so drags can map times
 * to pixels. The other helpers drag handles, press save and click buttons in the latest dialog.
 */
package com.brinebex.videomaker.editor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.childtimeline.fragment.AddStickerFragment
import com.brinebex.videomaker.pickerchooser.PickerBottomSheet
import org.robolectric.RuntimeEnvironment
import com.android.providers.media.MediaProvider
import com.arthenica.ffmpegkit.FFmpegKit
import com.brinebex.videomaker.R
import com.brinebex.videomaker.idleUntil
import com.brinebex.videomaker.installCamera
import com.brinebex.videomaker.makeClip
import com.brinebex.videomaker.probe
import com.brinebex.videomaker.recordInto
import com.google.android.exoplayer2.Player
import config.AdConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import utils.FileHelper
import utils.saveImage
import java.io.File
import java.time.Duration

/** Each editor mode run by use on real clips, as MainActivity starts EditorActivity. */
@RunWith(RobolectricTestRunner::class)
class EditorModesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val dir = File(Environment.getExternalStorageDirectory(), "DCIM").apply { mkdirs() }

    @Before
    fun setUp() {
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        AdConfig.setWaterMarkImagePath(saveImage(ctx)) // as MainActivity does when it starts
        // The flag is static, so a true value left by an earlier test would let saved() return
        // before this test's export finishes.
        FileHelper.isFunctionalityPerformed = false
    }

    /**
     * The "type" extra carries the mode's string text, not the resource id. Merge and editor
     * receive "pickedFile" as a list of paths, and every other mode receives only the first path.
     */
    private fun open(type: Int, vararg paths: String, trimRequest: Boolean = false): EditorActivity {
        val intent = Intent(ctx, EditorActivity::class.java).putExtra("type", ctx.getString(type))
        if (type == R.string.merge || type == R.string.editor) intent.putStringArrayListExtra("pickedFile", arrayListOf(*paths))
        else intent.putExtra("pickedFile", paths[0])
        if (trimRequest) intent.putExtra("trimRequest", "true")
        val a = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        idleUntil { a.exoPlayer?.playbackState == Player.STATE_READY && a.binding.root.width > 0 }
        return a
    }

    /** Drags a cut/trim handle from one time to another on the screen's timeline. */
    private fun drag(v: CutTrimTimelineView, total: Long, fromMs: Long, toMs: Long) {
        // Handles are 16 dp wide, and x() maps a time linearly onto the track between them. For
        // example, at width 1056 and density 1 with a 10,000 ms total, 2,000 ms gives 16 + 1024 ×
        // 0.2 = 220.8 px.
        val h = 16 * v.resources.displayMetrics.density
        fun x(ms: Long) = h + (v.width - 2 * h) * ms / total
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to x(fromMs), MotionEvent.ACTION_MOVE to x(toMs), MotionEvent.ACTION_UP to x(toMs))
            .forEach { (action, px) -> MotionEvent.obtain(t, t, action, px, 10f, 0).also { v.dispatchTouchEvent(it); it.recycle() } }
    }

    /**
     * The left handle is dragged from time 0 and the right one from the end, starting each drag on
     * the handle's current place.
     */
    private fun handles(a: EditorActivity, left: Long, right: Long) {
        val total = a.exoPlayer!!.duration
        drag(a.binding.cutTrimTimeline, total, 0, left)
        drag(a.binding.cutTrimTimeline, total, total, right)
    }

    private fun save(a: EditorActivity) = a.binding.toolbarLayout.btnSave.performClick()

    /**
     * Waits, with a limit of 180, until the export flag is set and the folder holds at least n
     * files. It then returns every file's duration in seconds, sorted ascending, so pieces can be
     * compared by index.
     */
    private fun saved(folder: String, n: Int = 1): List<Double> {
        idleUntil(180) { FileHelper.isFunctionalityPerformed && FileHelper.getGalleryDirectory(folder).list().orEmpty().size >= n }
        return FileHelper.getGalleryDirectory(folder).listFiles()!!.map { duration(it.path) }.sorted()
    }

    private fun duration(path: String) = probe(path, "format=duration")[0].toDouble()

    /**
     * Clicks the view with this id in the latest dialog shown, such as a confirm or ad button.
     */
    private fun click(id: Int) = ShadowDialog.getLatestDialog().requireViewById<View>(id).performClick()

    @Test
    fun trimKeepsThePartBetweenTheHandles() {
        val a = open(R.string.trim, makeClip(dir, "t.mp4", 10))
        handles(a, 2000, 6000)
        save(a)
        // Handles at 2 s and 6 s keep 6 - 2 = 4 s, allowing 0.3 s either way.
        assertEquals(4.0, saved("Trim").single(), 0.3)
    }

    @Test
    fun tooShortTrimOnlyToasts() {
        val a = open(R.string.trim, makeClip(dir, "s.mp4", 6))
        // Handles only 600 ms apart must give the toast and leave the export flag false.
        handles(a, 3000, 3600)
        save(a)
        assertEquals("Video is too Short to Trim!", ShadowToast.getTextOfLatestToast())
        assertFalse(FileHelper.isFunctionalityPerformed)
    }

    @Test
    fun cutRemovesThePartBetweenTheHandles() {
        val a = open(R.string.cut, makeClip(dir, "c.mp4", 10, "320x240", true, "-g", "25"))
        handles(a, 3000, 7000)
        // An ffmpeg that needs 3 s for each stream copy, as on a slow phone: the two parts take longer than a second.
        val script = "#!/bin/sh\ncase \"$*\" in *\"-c:v copy\"*) sleep 3;; esac\nexec /usr/bin/ffmpeg \"$@\"\n"
        val slow = File(kotlin.io.path.createTempDirectory().toFile(), "ffmpeg").apply { writeText(script); setExecutable(true) }
        FFmpegKit.ffmpegPath = slow.path
        try {
            save(a)
            assertEquals(6.0, saved("Cut").single(), 0.4)
        } finally {
            FFmpegKit.ffmpegPath = "/usr/bin/ffmpeg"
        }
    }

    @Test
    fun splitSavesEveryPiece() {
        val a = open(R.string.split, makeClip(dir, "p.mp4", 10))
        // Splitting at 4 s gives pieces of 4 s and 6 s, which saved() returns in that order
        // because it sorts them.
        a.exoPlayer!!.seekTo(4000)
        a.binding.btnSplitNow.performClick()
        save(a)
        val pieces = saved("Split", 2)
        assertEquals(4.0, pieces[0], 0.3)
        assertEquals(6.0, pieces[1], 0.3)
    }

    @Test
    fun mergeJoinsTheClipsUnderTheGivenName() {
        // Clips of 3, 4 and 2 s, with the middle one at another size, join to 9 s. The name typed
        // in the dialog must begin the saved file's name, followed by a hyphen.
        val picked = listOf(makeClip(dir, "m1.mp4", 3), makeClip(dir, "m2.mp4", 4, "640x360"), makeClip(dir, "m3.mp4", 2))
        val a = open(R.string.merge, *picked.toTypedArray())
        assertEquals(picked, a.videos.map { it.originalFilePath }) // first picked first
        save(a)
        ShadowDialog.getLatestDialog().requireViewById<EditText>(R.id.etFileName).setText("joined")
        click(R.id.btnSave)
        assertEquals(9.0, saved("Merge").single(), 0.3)
        assertTrue(FileHelper.getGalleryDirectory("Merge").list()!!.single().startsWith("joined-"))
    }

    @Test
    fun cameraClipJoinsTheTimeline() {
        val a = open(R.string.editor, makeClip(dir, "k1.mp4", 2))
        val recorded = makeClip(dir, "k2.mp4", 3)
        installCamera(a)
        // The camera path runs twice: first the result carries a uri, then the camera writes into
        // the output named in the request and returns no data. Both runs use the same 3 s
        // recording, so three clips result.
        for (answersWithUri in listOf(true, false)) {
            a.binding.btnAddVideo.performClick()
            idleUntil { a.supportFragmentManager.fragments.any { it is PickerBottomSheet && it.view != null } }
            a.supportFragmentManager.fragments.filterIsInstance<PickerBottomSheet>().single().binding.tvCamera.performClick()
            val request = shadowOf(a).nextStartedActivityForResult
            // The camera answers with its video's uri, or records into the file it was given and answers with none.
            if (answersWithUri) shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(recorded))))
            else {
                recordInto(a, request.intent, recorded)
                shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null)
            }
        }
        assertEquals(3, a.videos.size)
        assertTrue(recorded in a.videos.map { it.originalFilePath })
        // Durations are floored to 100 ms before comparing, so a value such as 2,040 ms counts as
        // 2,000.
        assertEquals(listOf(2000L, 3000L, 3000L), a.videos.map { it.durationMs / 100 * 100 }.sorted())
    }

    @Test
    fun mergeRefusesASingleClip() {
        save(open(R.string.merge, makeClip(dir, "one.mp4", 2)))
        assertEquals("Cannot Merge Single Video File", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun trimRequestReturnsTheTrimmedFile() {
        val a = open(R.string.trim, makeClip(dir, "r.mp4", 8), trimRequest = true)
        handles(a, 1000, 4000)
        save(a)
        // With trimRequest set, the activity must finish with RESULT_OK, and the file in
        // "trimmedFile" must be 4 - 1 = 3 s long.
        idleUntil(120) { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(3.0, duration(shadowOf(a).resultIntent.getStringExtra("trimmedFile")!!), 0.3)
    }

    @Test
    fun editorExportRendersChangedClipsThenMerges() {
        val a = open(R.string.editor, makeClip(dir, "e1.mp4", 4), makeClip(dir, "e2.mp4", 4))
        a.binding.btnSpeed.performClick()
        idleUntil { a.speedFragment.isVisible }
        // Progress 20 must give the first clip speed 2, which halves it from 4 s to 2 s. Timeline
        // time 3,000 ms is therefore 1,000 ms into the second clip, as the next check shows.
        a.speedFragment.requireView().requireViewById<SeekBar>(R.id.sbSpeed).progress = 20
        a.speedFragment.requireView().requireViewById<View>(R.id.btnDone).performClick()
        a.binding.zoomFrameLayout.scrollToTime(3000) // the second clip, after the first became 2 s long
        idleUntil { a.currentVideoIndex == 1 }
        assertEquals(1000L, a.exoPlayer!!.currentPosition)
        a.binding.btnVolume.performClick()
        idleUntil { a.volumeFragment.isVisible }
        a.volumeFragment.requireView().requireViewById<SeekBar>(R.id.sbVolume).progress = 50
        a.volumeFragment.requireView().requireViewById<View>(R.id.btnDone).performClick()
        // Volume 50 and the rotation apply to the current clip, which is the second one, giving
        // 0.5 and 90.
        a.binding.btnRotate.performClick()
        assertEquals(listOf(2f, 1f), a.videos.map { it.speed })
        assertEquals(listOf(1f, 0.5f), a.videos.map { it.volume })
        assertEquals(90f, a.videos[1].rotation)
        save(a)
        click(R.id.btnContinue)
        // The export is 2 s + 4 s = 6 s, since volume and rotation do not change length.
        assertEquals(6.0, saved("Editor").single(), 0.3)
        // A second export renders the clips from their sources again.
        save(a)
        click(R.id.btnContinue)
        // Durations are rounded to the nearest half second, so 5.9 becomes 6.0; both files in the
        // folder must be 6 s.
        assertEquals(listOf(6.0, 6.0), saved("Editor", 2).map { Math.round(it * 2) / 2.0 })
    }

    @Test
    fun reorderMovesTheClipInTimelineAndPlayer() {
        val first = makeClip(dir, "o1.mp4", 2)
        val a = open(R.string.editor, first, makeClip(dir, "o2.mp4", 3))
        val before = a.videos.map { it.originalFilePath }
        a.binding.btnReorder.performClick()
        idleUntil { a.binding.fullFragment.visibility == View.VISIBLE && a.reorderFragment.isVisible }
        val list = a.reorderFragment.requireView().requireViewById<RecyclerView>(R.id.rvReorder)
        // The list is measured and laid out by hand so it creates the row needed for position 1.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Up on the second row swaps the two clips, and the player's first media item must then
        // point at the former second clip.
        list.findViewHolderForAdapterPosition(1)!!.itemView.requireViewById<View>(R.id.btnUp).performClick()
        assertEquals(before.reversed(), a.videos.map { it.originalFilePath })
        assertEquals(before[1], a.exoPlayer!!.getMediaItemAt(0).localConfiguration!!.uri.path)
        a.reorderFragment.requireView().requireViewById<View>(R.id.btnDone).performClick()
        idleUntil { a.binding.fullFragment.visibility == View.GONE }
    }

    @Test
    fun cutTrimPanelHandlesMoveThePlayerAndLabels() {
        val a = open(R.string.trim, makeClip(dir, "f.mp4", 10))
        val f = CutTrimFragment()
        a.launchFragment(f, false)
        idleUntil { f.isVisible && f.binding.cutTrimTimeline.width > 0 }
        val timeline = f.binding.cutTrimTimeline
        // This drag uses the clip's own duration as the total. The left handle must land within
        // 100 ms of 3 s, and the player position, the clip's cut start and both labels must match
        // it.
        drag(timeline, a.videos[0].durationMs, 0, 3000)
        assertEquals(3000.0, timeline.leftPosition.toDouble(), 100.0)
        assertEquals(timeline.leftPosition, a.exoPlayer!!.currentPosition)
        assertEquals(timeline.leftPosition, a.videos[0].cutStartAtMs)
        assertEquals(a.getString(R.string.ct_start_time, utils.MediaPickerLauncher.toPreciseReadableTimeMMSS(timeline.leftPosition)), f.binding.cutTrimStart.text)
        val total = utils.MediaPickerLauncher.toPreciseReadableTimeMMSS(timeline.rightPosition - timeline.leftPosition)
        assertEquals(a.getString(R.string.ct_total_time, total), f.binding.cutTrimTotal.text)
        a.exoPlayer!!.seekTo(8000)
        // With the player moved to 8 s, the previous button must seek back to the left handle.
        f.binding.previousButton.performClick()
        assertEquals(timeline.leftPosition, a.exoPlayer!!.currentPosition)
        // Closed while playing, the panel stops following the player.
        f.binding.playPauseButton.performClick()
        idleUntil { a.exoPlayer!!.isPlaying && timeline.currentProgressValue > 0.3f }
        a.supportFragmentManager.beginTransaction().remove(f).commitNow()
        // -1 is written after the panel is removed; if anything still updated the timeline during
        // the next 300 ms of looper time, this value would be overwritten.
        timeline.currentProgressValue = -1f
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(-1f, timeline.currentProgressValue)
    }

    @Test
    fun textTagStartsAtTheCurrentTime() {
        val a = open(R.string.editor, makeClip(dir, "g.mp4", 3))
        // After scrolling to 1.5 s, the added tag must span 1,500 to 2,500 ms. Its colour is
        // copied from the actual item so that only the other fields are compared.
        a.binding.zoomFrameLayout.scrollToTime(1500)
        a.binding.btnAddSticker.performClick()
        idleUntil { a.supportFragmentManager.fragments.any { it is AddStickerFragment && it.isVisible } }
        val f = a.supportFragmentManager.fragments.filterIsInstance<AddStickerFragment>().single()
        f.requireView().requireViewById<EditText>(R.id.etText).setText("Hi")
        f.requireView().requireViewById<View>(R.id.btnAdd).performClick()
        idleUntil { a.binding.tagView.width > 0 }
        val t = SystemClock.uptimeMillis() // a tap at the centre line, where the current time is
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            MotionEvent.obtain(t, t, action, a.binding.tagView.width / 2f, 5f, 0).also { a.binding.tagView.dispatchTouchEvent(it); it.recycle() }
        }
        assertEquals(model.TagItem(a.binding.tagView.activeItem!!.color, 1500, 2500, 1, "Hi"), a.binding.tagView.activeItem)
        a.binding.btnDelete.performClick() // the last clip stays
        assertEquals("Cannot delete last video", ShadowToast.getTextOfLatestToast())
        assertEquals(1, a.videos.size)
        // Tapping the watermark opens a dialog, and its watch-ad button must hide the watermark.
        a.binding.clVideo.ivWatermark.performClick()
        click(R.id.btnWatchAd)
        assertEquals(View.GONE, a.binding.clVideo.ivWatermark.visibility)
    }
}
