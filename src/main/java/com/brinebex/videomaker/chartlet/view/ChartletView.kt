/*
 * Keeps a list of ChartletData items drawn in list order, so later items sit on top and win
 * touches. addData, delete and the end of a drag call changed(), which redraws and passes the list
 * to the listener. A drag in progress only redraws. Drawing and hit-testing share bounds(), so
 * they always agree. Sticker bitmaps are decoded once from assets and cached by path.
 */
package com.brinebex.videomaker.chartlet.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import chartletdata.ChartletData

/** Shows chartlet items (texts and stickers); a touch selects and drags one, delete removes the selected one. */
class ChartletView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun interface OnChartletChangeListener {
        fun onChartletChange(data: List<ChartletData>)
    }

    /**
     * Exposed as a mutable list. Callers that change it directly trigger no redraw or listener
     * call.
     */
    val data = mutableListOf<ChartletData>()
    var selected: ChartletData? = null
        private set
    private var listener: OnChartletChangeListener? = null
    /**
     * Failed decodes are cached as null too, so a missing asset is only tried once.
     */
    private val bitmaps = HashMap<String, Bitmap?>()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 40f }
    private val framePaint = Paint().apply { color = Color.RED; style = Paint.Style.STROKE; strokeWidth = 4f }
    private var lastX = 0f
    private var lastY = 0f

    fun setOnChartletChangeListener(l: OnChartletChangeListener) {
        listener = l
    }

    fun addData(item: ChartletData) {
        // Staggers new items diagonally by half an item, repeating every five. The 3rd item (size
        // 2) lands at 120,120, and the 6th (size 5) lands back at 0,0.
        item.x = (data.size % 5) * ITEM_WIDTH / 2f
        item.y = (data.size % 5) * ITEM_HEIGHT / 2f
        data.add(item)
        selected = item
        changed()
    }

    fun delete() {
        // Removes the selected item, or the last one when nothing is selected. The selection then
        // moves to the new last item, or becomes null when the list is empty.
        val item = selected ?: data.lastOrNull() ?: return
        data.remove(item)
        selected = data.lastOrNull()
        changed()
    }

    private fun changed() {
        invalidate()
        // The listener receives the view's own list.
        listener?.onChartletChange(data)
    }

    private fun bitmapOf(path: String) = bitmaps.getOrPut(path) {
        runCatching { context.assets.open(path).use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }

    /**
     * Width is the wider of the text and the image. Height stacks a 120 px image above one text
     * line. E.g. an image with text measuring 200 px at textSize 40 gives a 200 × 160 box.
     */
    private fun bounds(item: ChartletData): RectF {
        val textWidth = item.text?.let { textPaint.measureText(it) } ?: 0f
        val w = maxOf(textWidth, if (item.imagePath != null) ITEM_WIDTH.toFloat() else 0f)
        val h = (if (item.imagePath != null) ITEM_HEIGHT else 0) + (if (item.text != null) textPaint.textSize else 0f)
        return RectF(item.x, item.y, item.x + w, item.y + h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (item in data) {
            val r = bounds(item)
            item.imagePath?.let { path ->
                bitmapOf(path)?.let { canvas.drawBitmap(it, null, RectF(r.left, r.top, r.left + ITEM_WIDTH, r.top + ITEM_HEIGHT), null) }
            }
            // The baseline is lifted by the descent so descenders stay inside the box bottom.
            item.text?.let { canvas.drawText(it, r.left, r.bottom - textPaint.descent(), textPaint) }
            if (item === selected) canvas.drawRect(r, framePaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Selects the topmost item under the finger. A touch on empty space returns false
                // before lastX is set, so the gesture goes elsewhere and the previous selection
                // stays.
                selected = data.lastOrNull { bounds(it).contains(event.x, event.y) } ?: return false
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> selected?.let {
                // Moves by the change since the last event. lastX and lastY are updated after
                // every handled event, including DOWN, so the first MOVE starts from the touch
                // point.
                it.x += event.x - lastX
                it.y += event.y - lastY
                invalidate()
            }
            // Only lifting the finger reports the change to the listener.
            MotionEvent.ACTION_UP -> changed()
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    companion object {
        const val ITEM_WIDTH = 120
        const val ITEM_HEIGHT = 120
    }
}
