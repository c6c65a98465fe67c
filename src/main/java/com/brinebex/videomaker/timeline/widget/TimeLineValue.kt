package com.brinebex.videomaker.timeline.widget

/**
 * Time and zoom of the editor timeline: the time under the centre line and how many pixels one
 * millisecond takes. ZoomFrameLayout hands it to its children.
 */
class TimeLineValue {
    var time = 0L
        private set
    var duration = 0L

    /** Pixels per millisecond. */
    var scale = DEFAULT_FRAME_WIDTH / 1000f

    /** Width of one frame tile in pixels, and the screen width used to fit the timeline. */
    var frameWidth = DEFAULT_FRAME_WIDTH
    var screenWidth = 1080

    /** Speed-derived factor of the selected clip's frames. */
    var frameScale = 1f
        private set

    /** Milliseconds one frame tile covers at the current scale. */
    val minFrameTime: Long
        get() = (frameWidth / scale).toLong()

    fun updateTime(time: Long) {
        this.time = time.coerceIn(0L, maxOf(0L, duration))
    }

    fun resetScale(keepTime: Boolean) {
        scale = frameWidth / 1000f
        if (!keepTime) time = 0L
    }

    /** Zooms so the whole timeline spans most of the screen, within the zoom limits. */
    fun fitScaleForScreen() {
        if (duration <= 0L) return
        scale = clampScale(screenWidth * 0.8f / duration)
    }

    fun clampScale(s: Float) = s.coerceIn(frameWidth / 120_000f, frameWidth / 200f)

    fun updateFrameScale(scale: Float) {
        frameScale = scale
    }

    companion object {
        const val DEFAULT_FRAME_WIDTH = 120
    }
}
