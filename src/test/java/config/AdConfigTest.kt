package config

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.brinebex.videomaker.makeClip
import com.brinebex.videomaker.probe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The watermark filter, spliced into the editor's commands the way EditorActivity builds them, run by real ffmpeg. */
@RunWith(RobolectricTestRunner::class)
class AdConfigTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun run(cmd: String) = assertTrue(cmd, ReturnCode.isSuccess(FFmpegKit.execute(cmd).returnCode))

    /** RGB of the 2x2 block at (x, y) in the frame at 0.5 s. */
    private fun pixel(path: String, x: Int, y: Int): List<Int> {
        val p = ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-ss", "0.5", "-i", path, "-frames:v", "1",
            "-vf", "crop=2:2:$x:$y", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start()
        return p.inputStream.readBytes().take(3).map { it.toInt() and 0xff }.also { p.waitFor() }
    }

    private fun isRed(rgb: List<Int>) = rgb[0] > 200 && rgb[1] < 70 && rgb[2] < 70

    @Test
    fun watermarkLandsInTheBottomRightCornerOfTrimAndCutOutputs() {
        val dir = tmp.root
        val clip = makeClip(dir, "in.mp4", 2)
        val wm = File(dir, "wm.png").path
        run("-y -f lavfi -i color=c=red:s=300x100 -frames:v 1 \"$wm\"")
        AdConfig.setWaterMarkImagePath(wm)

        // Trim: video input 0, watermark input 1, unlabeled output mapped with the copied audio.
        val trimmed = File(dir, "trim out.mp4").path
        val filter = AdConfig.getWatermarkFilter("1", "0", true, true)
        run("-y -ss  0 -t 1.5 -i \"$clip\" -i \"${AdConfig.getWaterMarkImagePath()}\" -filter_complex \"$filter\" -c:a copy \"$trimmed\"")
        assertEquals(listOf("video", "audio"), probe(trimmed, "stream=codec_type"))
        // 320x240 landscape: the 300x100 image becomes 64 px wide, 16 px from the right and bottom edges.
        assertTrue(!isRed(pixel(clip, 270, 214)) && isRed(pixel(trimmed, 270, 214)))

        // Cut: two parts joined by concat into [v], then the watermark (input 2) over that pad into [outv].
        val cut = File(dir, "cut.mp4").path
        val f2 = AdConfig.getWatermarkFilter("2", "v", false, false)
        run(" -i \"$clip\" -i \"$clip\" -i \"$wm\" -r 30 -filter_complex \"[0:v:0][0:a:0][1:v:0][1:a:0]concat=n=2:v=1:a=1[v][outa];$f2[outv]\" -map \"[outv]\" -map \"[outa]\" \"$cut\"")
        assertEquals(4.0, probe(cut, "format=duration")[0].toDouble(), 0.2)
        // Portrait share: 35% of the width (112 px), so the mark reaches past where the 64 px one ends.
        assertTrue(!isRed(pixel(clip, 204, 214)) && isRed(pixel(cut, 204, 214)))
    }
}
