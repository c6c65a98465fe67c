/*
 * A Dialog that builds its layout in code: a text label above a horizontal bar with max 100.
 * setProgress keeps the two showing the same number.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Progress of a media conversion, in percent; back cancels it through the cancel listener. */
class ConversionProgressDialog(context: Context) : Dialog(context) {
    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    private val label = TextView(context).apply { text = "Converting… 0%" }

    init {
        setTitle("Converting")
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // This is 24 dp converted to pixels by the screen density, for example 72 px at
            // density 3.0.
            val pad = (24 * context.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(label)
            addView(bar)
        })
    }

    fun setProgress(percent: Int) {
        // Out-of-range values are clamped, so -5 shows 0% and 130 shows 100%, and the label always
        // matches the bar.
        val p = percent.coerceIn(0, 100)
        bar.progress = p
        label.text = "Converting… $p%"
    }
}
