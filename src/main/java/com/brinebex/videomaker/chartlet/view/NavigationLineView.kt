/*
 * Draws the frame bitmaps side by side, one ITEM_WIDTH apart. Over them it draws one translucent
 * bar per chartlet item at that item's x, labelled with its text or "img". The strip's height is
 * split evenly among the items, so each item gets its own row. notificationChartletChange accepts
 * any list and keeps only its ChartletData entries.
 */
package com.brinebex.videomaker.chartlet.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import chartletdata.ChartletData

/** A strip of frames with one mark per chartlet item at its horizontal place. */
class NavigationLineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var images: List<Bitmap> = emptyList()
    var chartlets: List<ChartletData> = emptyList()
        private set
    private val markPaint = Paint().apply { color = Color.argb(160, 255, 87, 34) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 28f }

    /**
     * A new frame list changes the wanted width, so a layout pass is requested as well as a
     * redraw.
     */
    fun setImageList(list: ArrayList<Bitmap>) {
        images = list
        requestLayout()
        invalidate()
    }

    fun notificationChartletChange(data: List<*>) {
        chartlets = data.filterIsInstance<ChartletData>()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for one ITEM_WIDTH per frame (e.g. 10 frames → 1200 px) and one item height, within
        // the parent's limits.
        setMeasuredDimension(
            resolveSize(images.size * ChartletView.ITEM_WIDTH, widthMeasureSpec),
            resolveSize(ChartletView.ITEM_HEIGHT, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        images.forEachIndexed { i, b -> canvas.drawBitmap(b, i * ChartletView.ITEM_WIDTH.toFloat(), 0f, null) }
        // coerceAtLeast keeps the divisor at 1 when there are no chartlets.
        val markHeight = height / (chartlets.size.coerceAtLeast(1)).toFloat()
        chartlets.forEachIndexed { i, c ->
            val top = i * markHeight
            canvas.drawRect(c.x, top, c.x + ChartletView.ITEM_WIDTH, top + markHeight, markPaint)
            canvas.drawText(c.text ?: "img", c.x + 4, top + markHeight / 2 + 10, textPaint)
        }
    }
}
