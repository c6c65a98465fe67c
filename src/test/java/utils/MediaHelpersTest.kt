package utils

import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.MediaStore
import com.android.providers.media.MediaProvider
import media.MediaProbe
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
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Output folders (through the MediaStore stand-in), media information, concat and FFmpeg runs as the tool screens use them, on real ffmpeg files. */
@RunWith(RobolectricTestRunner::class)
class MediaHelpersTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    private fun sh(vararg args: String) =
        assertEquals(0, ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", *args).inheritIO().start().waitFor())

    private fun clip(name: String, seconds: Int): String = File(tmp.root, name).path.also {
        sh("-f", "lavfi", "-i", "testsrc=d=$seconds:s=320x240:r=25", "-f", "lavfi", "-i", "sine=d=$seconds",
            "-shortest", "-pix_fmt", "yuv420p", "-g", "25", it)
    }

    /** Runs a command the way EditorActivity does and waits for its end; returns success and the last statistics time. */
    private fun ffmpeg(cmd: String): Pair<Boolean, Double> {
        val done = CountDownLatch(1)
        var ok = false
        var time = 0.0
        FfmpegHelper.run(cmd, {}, { time = it.time }) { ok = it; done.countDown() }
        assertTrue(done.await(60, TimeUnit.SECONDS))
        return ok to time
    }

    private fun durationMs(path: String) = MediaFileUtils.getMediaDuration(File(path))!!

    @Test
    fun toolOutputIsStagedThenPublishedIntoItsGalleryFolder() {
        val trimDir = FileHelper.getOutputDirectory("Trim", context, false)
        assertEquals(File(context.getExternalFilesDir(null), "Trim"), trimDir)
        val partsDir = FileHelper.getOutputDirectory("Cut", context, true)
        assertEquals(File(context.externalCacheDir, "Cut"), partsDir)
        assertTrue(trimDir.isDirectory && partsDir.isDirectory)

        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        val output = File(trimDir, "out.mp4").apply { writeText("video") }
        var saved: String? = null
        FileHelper.saveToGallery("out.mp4", output.path, context.contentResolver, "Trim") { saved = it }
        val expected = File(FileHelper.getGalleryDirectory(""), "Trim/out.mp4")
        assertTrue(expected.path.endsWith("Movies/VideoMaker/Trim/out.mp4"))
        assertEquals(expected.canonicalPath, File(saved!!).canonicalPath)
        assertEquals("video", expected.readText())
        assertFalse(output.exists())
        // Published (not pending) in the media store, where the gallery and Saved videos look.
        val rows = context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf("_data"), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertTrue(rows.any { File(it).canonicalPath == expected.canonicalPath })
    }

    @Test
    fun mediaInformationOfRealFiles() {
        val landscape = clip("land.mp4", 3)
        val uri = Uri.fromFile(File(landscape))
        val probe = MediaProbe(context)
        assertEquals(MediaProbe.MediaType.VIDEO, probe.getMediaType(uri))
        assertEquals(Triple(320, 240, 0), probe.getVideoSize(uri, MediaProbe.MediaType.VIDEO))
        assertEquals(3000.0, durationMs(landscape).toDouble(), 100.0)
        val info = FileHelper.getVideoInformationFromPath(landscape)
        assertEquals(320, info.width)
        assertFalse(info.isPortrait)

        // A phone clip stored landscape with a 90° display rotation is shown (and treated) as portrait.
        val rotated = File(tmp.root, "rot.mp4").path.also { sh("-i", landscape, "-c", "copy", "-metadata:s:v:0", "rotate=90", it) }
        val (w, h, rotation) = probe.getVideoSize(Uri.fromFile(File(rotated)), MediaProbe.MediaType.VIDEO)
        assertEquals(240 to 320, w to h)
        assertEquals(90, rotation % 180)
        assertTrue(FileHelper.getVideoInformationFromPath(rotated).isPortrait)

        val text = File(tmp.root, "notes.txt").apply { writeText("not media") }
        assertEquals(MediaProbe.MediaType.UNKNOWN, probe.getMediaType(Uri.fromFile(text)))
        assertEquals(null, MediaFileUtils.getMediaDuration(text))
    }

    @Test
    fun cutAndConcatThroughFfmpegHelper() {
        val source = clip("src.mp4", 5)
        val cut = File(tmp.root, "cut.mp4").path
        // The trim command form of EditorActivity (stream copy from the start for 2 s).
        val (ok, time) = ffmpeg("-y -ss 00:00:00.000 -i \"$source\" -t 00:00:02.000 -c:v copy -c:a copy \"$cut\"")
        assertTrue(ok)
        assertTrue(time > 0)
        assertEquals(2000.0, durationMs(cut).toDouble(), 300.0)

        // Two parts joined by the concat list; a path with a quote and a space survives.
        val odd = File(tmp.root, "it's a part.mp4").path
        File(cut).copyTo(File(odd))
        val joined = File(tmp.root, "joined.mp4").path
        val list = File(tmp.root, "lists/input.txt").path
        val command = FileHelper.createConcatCommand(list, joined, arrayListOf(cut, odd))
        assertEquals("-y -f concat -safe 0 -i \"$list\" -c copy \"$joined\"", command)
        assertTrue(ffmpeg(command).first)
        assertEquals(2 * durationMs(cut).toDouble(), durationMs(joined).toDouble(), 200.0)

        // A failing command reports false, which the screens turn into "Processing Failed!".
        assertFalse(ffmpeg("-y -i \"${tmp.root}/missing.mp4\" \"${tmp.root}/x.mp4\"").first)
    }
}
