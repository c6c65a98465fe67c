package com.brinebex.videomaker.timeline.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * The frame drawn around the selected tag's (or clip's) time range on the editor timeline. Its
 * two edges can be dragged; the listener hears the touch and the new range.
 */
class SelectAreaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), ZoomFrameLayout.TimeLineChild {

    interface OnChangeListener {
        fun onTouchStart()
        fun onTouchEnd()
        fun onChange(startTime: Long, endTime: Long)
    }

    override var zoomValue: TimeLineValue? = null
    var startTime = 0L
    var endTime = 0L
    private var startOffsetPx = 0
    private var endOffsetPx = 0
    private var listener: OnChangeListener? = null
    private val density = resources.displayMetrics.density
    private val handleWidth = 10 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.YELLOW; strokeWidth = 2 * density }
    private var dragging = 0
    private var downX = 0f
    private var downTime = 0L

    fun setOffsetStart(px: Int) {
        startOffsetPx = px
    }

    fun setOffsetEnd(px: Int) {
        endOffsetPx = px
    }

    fun setOnChangeListener(listener: OnChangeListener?) {
        this.listener = listener
    }

    /** True when the timeline time is inside the range. */
    fun timeInArea(): Boolean = zoomValue?.time?.let { it in startTime..endTime } ?: false

    override fun updateTimeLine() = invalidate()

    private fun startX(): Float {
        val v = zoomValue ?: return 0f
        return width / 2f + (startTime - v.time) * v.scale - startOffsetPx
    }

    private fun endX(): Float {
        val v = zoomValue ?: return 0f
        return width / 2f + (endTime - v.time) * v.scale + endOffsetPx
    }

    override fun onDraw(canvas: Canvas) {
        val l = startX()
        val r = endX()
        val h = height.toFloat()
        canvas.drawRect(l - handleWidth, 0f, l, h, paint)
        canvas.drawRect(r, 0f, r + handleWidth, h, paint)
        canvas.drawLine(l, paint.strokeWidth / 2, r, paint.strokeWidth / 2, paint)
        canvas.drawLine(l, h - paint.strokeWidth / 2, r, h - paint.strokeWidth / 2, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val v = zoomValue ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val grab = handleWidth * 2
                dragging = when {
                    abs(event.x - (startX() - handleWidth / 2)) <= grab -> 1
                    abs(event.x - (endX() + handleWidth / 2)) <= grab -> 2
                    else -> 0
                }
                if (dragging == 0) return false
                downX = event.x
                downTime = if (dragging == 1) startTime else endTime
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onTouchStart()
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging == 0) return false
                val t = downTime + ((event.x - downX) / v.scale).toLong()
                // The range keeps at least 100 ms and stays on the timeline.
                if (dragging == 1) startTime = t.coerceIn(0L, maxOf(0L, endTime - 100))
                else endTime = t.coerceIn(startTime + 100, maxOf(startTime + 100, v.duration))
                listener?.onChange(startTime, endTime)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging == 0) return false
                dragging = 0
                listener?.onTouchEnd()
            }
        }
        return true
    }
}
