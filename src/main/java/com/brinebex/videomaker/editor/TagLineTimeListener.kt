/*
 * Reacts to tag-line drags by refreshing the clip view, copying the active clip's start and end
 * onto the tag line, then either redrawing it or seeking the shared timeline value.
 */
package com.brinebex.videomaker.editor

import android.content.Context
import com.brinebex.videomaker.timeline.widget.TagLineView
import com.brinebex.videomaker.timeline.widget.TimeLineValue
import gesture.TagLineGestureHandler

class TagLineTimeListener(
    private val activity: EditorActivity,
    tagView: TagLineView, context: Context
) : TagLineGestureHandler(tagView, context) {
    override fun onOffsetChanged(invalidateOnly: Boolean, offset: Long) {
        // A zero offset changes nothing, so no refresh, redraw or seek happens.
        if (offset == 0L) return

        activity.binding.clipView.dataChange()
        val activeItem = activity.binding.clipView.activeItem
        if (activeItem != null) {
            activity.binding.tagLine
                .setStartTime(activeItem.startTime)
            activity.binding.tagLine
                .setEndTime(activeItem.endTime)
        }
        if (invalidateOnly) {
            activity.binding.tagLine.invalidate()
        } else {
            // Relative seek: at time 5000 with offset -200 the timeline value is asked to seek to
            // 4800, then the timeline view is told to update.
            activity.timeLineValue.seekTo(
                activity.timeLineValue.time + offset
            )
            activity.binding.timeline.dispatchUpdateTime()
        }
    }

    /**
     * The jump offset comes from the tag line's event handle, while the time value comes from the
     * main timeline.
     */
    override fun getTimeJumpOffset(): Long =
        activity.binding.tagLine.eventHandle.timeJumpOffset

    override fun getTimeLineValue(): TimeLineValue? =
        activity.binding.timeline.timeLineValue

    override fun onTouchDown() {
        // Records the duration at touch start, or 0 when no timeline value exists.
        touchDownDuration = getTimeLineValue()?.duration ?: 0L
    }
}
