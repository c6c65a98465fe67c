/*
 * Turns drags on the trim selection area into new start and end trim points for the selected
 * video, then rebuilds that video's player item with the new clipping when the finger lifts.
 * onTouchDown records the video's trim at the moment of touch and marks the selection as active.
 * Each onMove call first lets handleMove consume the gesture. If it does not, the call moves one
 * edge, snaps and clamps it, resizes the selection view and may shift the timeline cursor.
 * onTouchUp clears the active flag and swaps the ExoPlayer media item at the current index for a
 * clipped copy.
 */
package com.brinebex.videomaker.editor

import com.brinebex.videomaker.timeline.widget.TimeLineValue
import com.google.android.exoplayer2.MediaItem
import logging.AppLogger
import touch.SelectAreaTouchHandler

class TrimDragListener(private val activity: EditorActivity, context: android.content.Context) : SelectAreaTouchHandler(context) {

    /**
     * A call changes at most one edge. A nonzero startDelta wins, and endDelta is ignored in that
     * call. If both deltas are zero, the call returns false without updating the clip. It returns
     * true only when handleMove consumed the move or the trim really changed.
     */
    override fun onMove(startDelta: Long, endDelta: Long, isStart: Boolean): Boolean {
        if (handleMove(startDelta, endDelta)) return true

        val video = activity.getSelectedVideo() ?: return false
        val speed = downSpeed
        var changed = false

        if (startDelta != 0L) {
            val old = video.startAtMs
            // The delta is scaled by downSpeed. The snap correction is then added: the gap between
            // the view's startTime and the value snapTime returns for it, with the drag direction
            // passed along.
            video.startAtMs = (video.startAtMs + (startDelta * speed).toLong())
            video.startAtMs = video.startAtMs + (snapTime(activity.binding.selectAreaView.startTime, startDelta < 0) - activity.binding.selectAreaView.startTime)
            // The start is clamped to zero or later and to at least minClipTime before the end.
            // For example, with endAtMs 5000 and minClipTime 1000, a start pushed to 4500 ends at
            // 4000.
            if (video.startAtMs < 0L) video.startAtMs = 0L
            if (video.startAtMs > video.endAtMs - timeLineValue.minClipTime) {
                video.startAtMs = video.endAtMs - timeLineValue.minClipTime
            }
            // The selection keeps its left edge and takes the video's new duration as its width.
            activity.binding.selectAreaView.endTime = activity.binding.selectAreaView.startTime + video.getDurationMs()
            val diff = video.startAtMs - old
            changed = diff != 0L
            if (isStart) {
                // The cursor follows only when the start handle is the one dragged. Trimming 500
                // ms more off the start moves the time back by 500 / speed, and the time never
                // goes below zero.
                timeLineValue.updateTime(timeLineValue.time - (diff / speed).toLong())
                if (timeLineValue.time < 0L) timeLineValue.updateTime(0L)
            }
        } else if (endDelta != 0L) {
            val old = video.endAtMs
            // Unlike the start branch, the view's endTime is updated before snapping, so the snap
            // is measured against the raw new end.
            video.endAtMs = ((video.endAtMs + (endDelta * speed).toLong()))
            activity.binding.selectAreaView.endTime = activity.binding.selectAreaView.startTime + video.getDurationMs()
            video.endAtMs = video.endAtMs + (snapTime(activity.binding.selectAreaView.endTime, endDelta < 0L) - activity.binding.selectAreaView.endTime)
            // The end stays at least minClipTime after the start and no later than
            // originalDurationMs. For example, with a start of 2000 and a minClipTime of 1000, the
            // end cannot fall below 3000.
            if (video.endAtMs < video.startAtMs + timeLineValue.minClipTime) {
                video.endAtMs = video.startAtMs + timeLineValue.minClipTime
            }
            if (video.endAtMs > video.originalDurationMs) {
                video.endAtMs = video.originalDurationMs
            }
            // This is recomputed after clamping so the view matches the final trim.
            activity.binding.selectAreaView.endTime = activity.binding.selectAreaView.startTime + video.getDurationMs()
            val diff = video.endAtMs - old
            changed = diff != 0L
            if (!isStart) {
                // The cursor moves forward by the end change, and only while the end handle is
                // being dragged.
                timeLineValue.updateTime(timeLineValue.time + (diff / speed).toLong())
                if (timeLineValue.time < 0L) timeLineValue.updateTime(0L)
            }
        } else return false

        // This runs even when the clamps left the trim unchanged.
        activity.updateVideoClip()
        return changed
    }

    /**
     * This is the activity's own TimeLineValue, so the cursor updates in onMove act on the
     * editor's shared timeline.
     */
    override val timeLineValue: TimeLineValue = activity.timeLineValue
    override val timeJumpOffset: Long
        get() = activity.binding.selectAreaView.eventHandle.timeJumpOffset

    /**
     * The active flag is set even when no video is selected; in that case the recorded trim points
     * keep their earlier values.
     */
    override fun onTouchDown() {
        activity.selectAreaActive = true
        val video = activity.getSelectedVideo() ?: return
        lowerBound = 0L
        upperBound = Long.MAX_VALUE
        downStartAtMs = video.startAtMs
        downEndAtMs = video.endAtMs
    }

    override fun onTouchUp() {
        activity.selectAreaActive = false
        // safelySelectVideo is used without a null check here, unlike getSelectedVideo in the
        // other handlers.
        val video = activity.safelySelectVideo()
        AppLogger
            .debug(
                "TAG onTouchUp: startTime:" + video.startAtMs + " endTime:" + video.endAtMs
                        + " " + video.originalFilePath + " " + activity.currentVideoIndex
            )
        val start = video.startAtMs
        val end = video.endAtMs
        val path = video.originalFilePath
        val index = activity.currentVideoIndex

        AppLogger.debug("TAG performRealtimeClippingOnExo: ")

        // Without a player, nothing is rebuilt, and the new trim lives only on the video object.
        activity.exoPlayer?.let { player ->
            activity.updatePlayControl(isPause = true)

            // Replace the item at the current index with a clipped copy so playback follows the new trim
            val mediaItem = MediaItem.Builder()
                .setUri(path)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(start)
                        .setEndPositionMs(end)
                        .build()
                )
                .build()

            // Removing and then adding at the same index keeps the playlist order. prepare()
            // follows so the player takes up the changed playlist.
            player.removeMediaItem(index)
            player.addMediaItem(index, mediaItem)
            player.prepare()
        }
    }

    /**
     * These hold the trim points captured at touch down, and only this class can write them.
     */
    var downStartAtMs: Long = 0L
        private set
    var downEndAtMs: Long = 0L
        private set
    /**
     * This is fixed at 1.0, so drag deltas map one to one onto clip milliseconds, and the
     * divisions by speed in onMove never divide by zero.
     */
    val downSpeed: Float = 1.0f
}
