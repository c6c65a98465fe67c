package model

import org.junit.Assert.assertEquals
import org.junit.Test

class VideoClipTest {
    /** The timeline length of a clip is its kept source range played at its speed. */
    @Test
    fun durationFollowsRangeAndSpeed() {
        val clip = VideoClip("1", "a.mp4", "a.mp4", 10_000, 2_000, 10_000, 320, 240)
        assertEquals(8_000, clip.durationMs)
        clip.speed = 2f
        clip.startAtMs = 4_000
        assertEquals(3_000, clip.durationMs)
    }
}
