/*
 * Screen width in pixels and screen size in dp, both taken from the given context's display
 * metrics.
 */
package utils

import android.content.Context
import android.graphics.RectF

object ScreenUtils {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}

/** The screen's size in dp. */
fun getPhysicalScreenRectDp(context: Context): RectF {
    val metrics = context.resources.displayMetrics
    // Pixels are divided by density, so 1080 px at density 3.0 gives 360 dp.
    return RectF(0f, 0f, metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density)
}
