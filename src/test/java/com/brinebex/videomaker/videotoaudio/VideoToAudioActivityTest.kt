/*
 * Opens VideoToAudioActivity with the type "Video to MP3" and a picked clip, then presses Done and
 * checks the Audio gallery folder. A clip with sound gives one mp3 that has only an audio stream
 * and lasts about as long as the clip. A silent clip gives the no-audio toast and no file.
 */
package com.brinebex.videomaker.videotoaudio

import android.content.Intent
import android.view.View
import com.brinebex.videomaker.R
import com.brinebex.videomaker.idleUntil
import com.brinebex.videomaker.makeClip
import com.brinebex.videomaker.probe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import utils.FileHelper
import kotlin.math.abs

/** Convert on the Video to MP3 screen extracts the picked video's audio to an .mp3 in the Audio folder. */
@RunWith(RobolectricTestRunner::class)
class VideoToAudioActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun convert(path: String): VideoToAudioActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoToAudioActivity::class.java)
            .putExtra("type", "Video to MP3").putExtra("pickedFile", path)
        val activity = Robolectric.buildActivity(VideoToAudioActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.btnDone)!!.performClick()
        return activity
    }

    @Test
    fun convertsTheAudioTrackToMp3() {
        convert(makeClip(tmp.root, "clip.mp4", 3))
        val audioDir = FileHelper.getGalleryDirectory("Audio")
        // The wait looks for a file with the mp3 extension; single() below also requires it to be
        // the only file in the folder.
        idleUntil { audioDir.listFiles().orEmpty().any { it.extension == "mp3" } }
        val mp3 = audioDir.listFiles()!!.single().path
        assertEquals(listOf("audio"), probe(mp3, "stream=codec_type"))
        // The duration must be within 0.2 s of the 3 s source: 2.95 passes, 3.25 fails.
        assertTrue(abs(probe(mp3, "format=duration").single().toDouble() - 3.0) < 0.2)
    }

    @Test
    fun aVideoWithoutAudioOnlyGetsAToast() {
        val activity = convert(makeClip(tmp.root, "silent.mp4", 1, audio = false))
        assertEquals(activity.getString(R.string.no_audio_in_video), ShadowToast.getTextOfLatestToast())
        assertTrue(FileHelper.getGalleryDirectory("Audio").listFiles().isNullOrEmpty())
    }
}
