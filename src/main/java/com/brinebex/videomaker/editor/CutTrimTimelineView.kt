/*
 * Draws a strip of decoded video thumbnails and, over it, the dropped region shaded, yellow
 * handles (red once the trim limit is flagged) and a white playhead bar. Thumbnails reload
 * whenever the URI or the view size changes, on a main-scope coroutine that is cancelled on
 * detach. Each gesture picks one drag target on ACTION_DOWN, then reports handle moves or playhead
 * seeks through Callback. Nothing responds to touch until setTotalDuration has supplied a positive
 * length.
 */
package com.brinebex.videomaker.editor

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.brinebex.videomaker.timeline.widget.drawFrameTile
import com.brinebex.videomaker.timeline.widget.loadVideoFrames
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The trim / cut timeline: the clip's frames with two handles the user drags to choose a range
 * (kept in TRIM mode, removed in CUT mode) and a playhead that can be dragged to seek. Positions
 * are in milliseconds of the clip; currentProgressValue is the playhead as a fraction of the total.
 */
class CutTrimTimelineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * SPLIT hides the handles and shading and turns every touch into a playhead seek.
     */
    enum class Mode { TRIM, CUT, SPLIT }

    interface Callback {
        /** The playhead was dragged to [position] ms. */
        fun onSeek(position: Long)
        /**
         * Sent on the touch-down that starts a playhead drag, with the new fraction and the total
         * length in ms.
         */
        fun onSeekStart(progress: Float, duration: Long)
        /**
         * Sent on release or cancel of a playhead drag, with the final playhead in ms.
         */
        fun onSeekStop(time: Long)
        /** The left handle moved to [position] ms ([progress] = fraction of the total). */
        fun onStartSeekProgress(progress: Float, position: Long)
        /**
         * The right handle moved to position ms, with progress as its fraction of the total.
         */
        fun onEndSeekProgress(progress: Float, position: Long)
    }

    var callback: Callback? = null
        /**
         * The JvmName keeps this generated setter from clashing with the explicit setCallback of
         * the same JVM signature.
         */
        @JvmName("setCallbackValue") set

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    var videoUri: Uri? = null
        /**
         * Drops the old thumbnails at once and starts a new load. If the view has no size yet,
         * loadFrames returns and onSizeChanged loads them later.
         */
        @JvmName("setVideoUriValue") set(value) {
            field = value
            frames = emptyArray()
            loadFrames()
        }

    fun setVideoUri(uri: Uri?) {
        videoUri = uri
    }

    /** Playhead position as a fraction (0..1) of the total duration. */
    var currentProgressValue = 0f
        @JvmName("setCurrentProgressValueValue") set(value) {
            field = value
            invalidate()
        }

    fun setCurrentProgressValue(value: Float) {
        currentProgressValue = value
    }

    var mode = Mode.TRIM
        set(value) {
            field = value
            invalidate()
        }

    /** The loading of the frame thumbnails. */
    var coTask: Job? = null

    /**
     * Stays 0 until setTotalDuration runs; while it is 0, touches are ignored and relativePos
     * returns 0.
     */
    private var totalMs = 0L

    var leftPosition = 0L
        set(value) {
            // Clamped to 0..rightPosition, so the left handle can never pass the right one.
            field = value.coerceIn(0L, rightPosition)
            invalidate()
        }

    var rightPosition = 0L
        set(value) {
            // Clamped to leftPosition..totalMs. While totalMs is 0, the right handle sits on the
            // left one.
            field = value.coerceIn(leftPosition, maxOf(leftPosition, totalMs))
            invalidate()
        }

    /** The playhead in milliseconds. */
    val progress: Long
        get() = (currentProgressValue.coerceIn(0f, 1f) * totalMs).toLong()

    /**
     * Only changes the handle colour.
     */
    private var trimLimitReached = false
    private var frames: Array<Bitmap?> = emptyArray()
    private val density = resources.displayMetrics.density
    private val handleWidth = 16 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tile = RectF()
    /**
     * The target of the current gesture: NONE, LEFT, RIGHT or SEEK.
     */
    private var dragging = NONE
    /**
     * Distance from the touch to the grabbed handle's range edge. It is subtracted on each move so
     * the handle keeps its place under the finger instead of jumping.
     */
    private var grabOffset = 0f

    /** Takes the clip length; a right handle still at the end (or never set) follows it. */
    fun setTotalDuration(duration: Long) {
        // Zero, negative or unchanged durations are ignored.
        if (duration <= 0L || duration == totalMs) return
        // Measured before totalMs changes. With the old 0 and right 0, atEnd is true, so the first
        // duration also moves the right handle to the end.
        val atEnd = rightPosition >= totalMs
        totalMs = duration
        rightPosition = if (atEnd) duration else rightPosition
        // Reassigning runs the setter again, so the left handle is clamped against the new right
        // position.
        leftPosition = leftPosition
        invalidate()
    }

    fun setTrimLimitReached(reached: Boolean) {
        trimLimitReached = reached
        invalidate()
    }

    /**
     * Position 2500 of totalMs 10000 gives 0.25.
     */
    fun relativePos(position: Long): Float = if (totalMs > 0) position.toFloat() / totalMs else 0f

    private val trackLeft get() = handleWidth
    private val trackRight get() = width - handleWidth
    /**
     * Maps a ms position onto the track between the two handle-width margins. xToPos inverts it
     * and clamps touches outside the track to 0 or totalMs.
     */
    private fun posToX(pos: Long) = trackLeft + (trackRight - trackLeft) * relativePos(pos)
    private fun xToPos(x: Float): Long {
        val f = ((x - trackLeft) / (trackRight - trackLeft)).coerceIn(0f, 1f)
        return (f * totalMs).toLong()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        loadFrames()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        coTask?.cancel()
    }

    /** Decodes one frame per square tile across the track, off the UI thread. */
    private fun loadFrames() {
        coTask?.cancel()
        val uri = videoUri ?: return
        val trackWidth = width - 2 * handleWidth
        if (trackWidth <= 0 || height <= 0) return
        // One square tile per track height: a 600 px track that is 100 px tall gets 6 frames, and
        // there is never fewer than 1.
        val count = (trackWidth / height).toInt().coerceAtLeast(1)
        frames = arrayOfNulls(count)
        coTask = CoroutineScope(Dispatchers.Main).launch {
            // The duration is read from the file itself, falling back to totalMs.
            val duration = kotlinx.coroutines.withContext(Dispatchers.IO) { videoDuration(uri) }
            if (duration <= 0L) return@launch
            // Each frame is taken from the middle of its tile's time slice: 4 tiles over 8000 ms
            // give 1000, 3000, 5000 and 7000.
            val times = (0 until count).map { (it + 0.5f) / count * duration }.map { it.toLong() }
            loadVideoFrames(context, uri, times) { t, bmp ->
                val i = times.indexOf(t)
                // The bounds check keeps a late result from writing past frames if the array has
                // been replaced with a shorter one.
                if (i >= 0 && i < frames.size) frames[i] = bmp
            }
            invalidate()
        }
    }

    private fun videoDuration(uri: Uri): Long {
        val r = android.media.MediaMetadataRetriever()
        return try {
            r.setDataSource(context, uri)
            // Missing or unparseable metadata, and any failure to open the source, fall back to
            // totalMs.
            r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: totalMs
        } catch (e: Exception) {
            totalMs
        } finally {
            // A failure while releasing is swallowed, so it cannot replace the returned duration.
            try { r.release() } catch (_: Exception) { }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        // With no frames yet, n is 1, so a single tile spans the track and drawFrameTile gets a
        // null bitmap.
        val n = frames.size.coerceAtLeast(1)
        val tileW = (trackRight - trackLeft) / n
        for (i in 0 until n) {
            tile.set(trackLeft + i * tileW, 0f, trackLeft + (i + 1) * tileW, h)
            drawFrameTile(canvas, frames.getOrNull(i), tile, paint)
        }
        val l = posToX(leftPosition)
        val r = posToX(rightPosition)
        if (mode != Mode.SPLIT) {
            paint.color = SHADE
            // Trim keeps the part between the handles, cut removes it: the dropped part is shaded.
            if (mode == Mode.TRIM) {
                canvas.drawRect(trackLeft, 0f, l, h, paint)
                canvas.drawRect(r, 0f, trackRight, h, paint)
            } else {
                canvas.drawRect(l, 0f, r, h, paint)
            }
            paint.color = if (trimLimitReached) Color.RED else Color.YELLOW
            val line = 3 * density
            canvas.drawRect(l, 0f, r, line, paint)
            canvas.drawRect(l, h - line, r, h, paint)
            // Handles are drawn outside the range: the left one to the left of l and the right one
            // to the right of r.
            canvas.drawRect(l - handleWidth, 0f, l, h, paint)
            canvas.drawRect(r, 0f, r + handleWidth, h, paint)
        }
        paint.color = Color.WHITE
        val x = posToX(progress)
        // The playhead is a white bar 2 dp wide, centred on its position.
        canvas.drawRect(x - density, 0f, x + density, h, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false before a duration is known lets the touch go to other views.
        if (totalMs <= 0L) return false
        val x = event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Hit centres are the middles of the handle bars, half a handle width outside the
                // range edges.
                val lx = posToX(leftPosition) - handleWidth / 2
                val rx = posToX(rightPosition) + handleWidth / 2
                // A touch within one handle width of a handle's centre grabs that handle. Anything
                // else moves the playhead.
                dragging = when {
                    mode == Mode.SPLIT -> SEEK
                    // When the handles touch, the side of the touch decides.
                    abs(x - lx) <= handleWidth && (abs(x - lx) < abs(x - rx) || x < lx) -> LEFT
                    abs(x - rx) <= handleWidth -> RIGHT
                    else -> SEEK
                }
                grabOffset = when (dragging) {
                    LEFT -> x - posToX(leftPosition)
                    RIGHT -> x - posToX(rightPosition)
                    else -> 0f
                }
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                if (dragging == SEEK) {
                    // A seek jumps the playhead to the touch at once and reports both the start
                    // and the position.
                    currentProgressValue = relativePos(xToPos(x))
                    callback?.onSeekStart(currentProgressValue, totalMs)
                    callback?.onSeek(progress)
                }
            }
            MotionEvent.ACTION_MOVE -> when (dragging) {
                LEFT -> {
                    // The handle is reported with its clamped value, not the raw touch position.
                    leftPosition = xToPos(x - grabOffset)
                    callback?.onStartSeekProgress(relativePos(leftPosition), leftPosition)
                }
                RIGHT -> {
                    rightPosition = xToPos(x - grabOffset)
                    callback?.onEndSeekProgress(relativePos(rightPosition), rightPosition)
                }
                SEEK -> {
                    currentProgressValue = relativePos(xToPos(x))
                    callback?.onSeek(progress)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only playhead drags get a stop event; handle drags end without one.
                if (dragging == SEEK) callback?.onSeekStop(progress)
                dragging = NONE
            }
        }
        return true
    }

    private companion object {
        const val NONE = 0
        const val LEFT = 1
        const val RIGHT = 2
        const val SEEK = 3
        /**
         * ARGB black with alpha 0xAA, about two-thirds opaque.
         */
        const val SHADE = 0xAA000000.toInt()
    }
}
