/*
 * Turns taps on the frame strip into clip selection: a tap on the clip under the left padding
 * toggles its selection, a tap on another clip schedules a delayed task, and a tap on empty space
 * clears the selection; scaling is consumed and long clicks are only logged.
 */
package com.brinebex.videomaker.editor

import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.brinebex.videomaker.timeline.widget.VideoFrameRecyclerView
import gesture.FrameGestureHandler
import logging.AppLogger
import tasks.DelayedTask

class TimelineGestureListener(
    private val activity: EditorActivity,
    rvFrame: VideoFrameRecyclerView
) : FrameGestureHandler(rvFrame) {

    override fun onScale(detector: ScaleGestureDetector): Boolean = true

    override fun onLongClick(e: MotionEvent): Boolean {
        AppLogger.log("TAG onLongClick: ${e.x}")
        return false
    }

    override fun onClick(e: MotionEvent): Boolean {
        val clip = activity.binding.frameRecycler.getClipAt(e.x)
        if (clip != null) {
            if (activity.binding.frameRecycler.getClipAt(
                    activity.binding.frameRecycler.paddingLeft.toFloat()
                ) == clip
            ) {
                activity.selectedVideo =
                    if (activity.selectedVideo == clip) null else clip
            } else {
                // Deferred by 100 ms; the task receives the activity, the value 4 and the original
                // event.
                activity.binding.frameRecycler.postDelayed(
                    DelayedTask(activity, 4, e),
                    100
                )
            }
            // Any tap on a clip counts as handled, while empty-space taps return false.
            return true
        }
        if (activity.selectedVideo != null) {
            activity.selectedVideo = null
        }
        return false
    }
}
