/*
 * Drives CutTrimTimelineView with raw touch events and records what its callback reports. The view
 * is laid out 1056 px wide with a total of 10,240 ms, so the 1024 px track between the two 16 px
 * handles is 10 ms per pixel. Every drag is a down, a move and an up at y=30, and the lists are
 * checked after each one.
 */
package com.brinebex.videomaker.editor

import android.os.SystemClock
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CutTrimTimelineViewTest {
    private val lefts = ArrayList<Long>()
    private val rights = ArrayList<Long>()
    private val seeks = ArrayList<Long>()

    private val view = CutTrimTimelineView(RuntimeEnvironment.getApplication()).apply {
        callback = object : CutTrimTimelineView.Callback {
            override fun onSeek(position: Long) { seeks.add(position) }
            override fun onSeekStart(progress: Float, duration: Long) {}
            override fun onSeekStop(time: Long) {}
            override fun onStartSeekProgress(progress: Float, position: Long) { lefts.add(position) }
            override fun onEndSeekProgress(progress: Float, position: Long) { rights.add(position) }
        }
        // Handles are 16 px wide at density 1: the track runs from x=16 to x=1040, 10 ms a pixel.
        layout(0, 0, 1056, 60)
        // leftPosition is set before setTotalDuration, yet the test expects 0 on the left and
        // 10,240 on the right afterwards, so setting the total resets both handles.
        leftPosition = 10_240L
        setTotalDuration(10_240L)
    }

    /**
     * All three events share one timestamp; the drag starts at from, and the move and up both land
     * on to.
     */
    private fun drag(from: Float, to: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to).forEach { (a, x) ->
            val e = MotionEvent.obtain(t, t, a, x, 30f, 0)
            view.onTouchEvent(e)
            e.recycle()
        }
    }

    @Test
    fun draggingHandlesMovesPositionsAndReportsThem() {
        assertEquals(0L, view.leftPosition)
        assertEquals(10_240L, view.rightPosition)

        // x=8 is on the left handle. The handle moves by the drag distance: 264 - 8 = 256 px,
        // times 10 ms, gives 2,560 ms.
        drag(8f, 264f)
        assertEquals(2_560L, view.leftPosition)
        assertEquals(listOf(2_560L), lefts)

        // Likewise for the right handle: 1048 - 792 = 256 px gives 10,240 - 2,560 = 7,680 ms.
        drag(1048f, 792f)
        assertEquals(7_680L, view.rightPosition)
        assertEquals(listOf(7_680L), rights)

        // The left handle cannot pass the right one.
        drag(264f, 1000f)
        // The 736 px drag would reach 9,920 ms, but the left handle stops at the right one's
        // 7,680.
        assertEquals(7_680L, view.leftPosition)

        // A touch on the track away from the handles seeks.
        drag(528f, 528f)
        // A seek uses the absolute position: (528 - 16) × 10 = 5,120 ms, which becomes both the
        // reported seek and the progress.
        assertTrue(seeks.contains(5_120L))
        assertEquals(5_120L, view.progress)
    }
}
