package adview

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView

/** The banner slot that screens add to their ad container: a FrameLayout holding the ad network's AdView. */
class AdViewWrapper(context: Context) : FrameLayout(context) {
    val adView = AdView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }

    fun destroy() {
        adView.destroy()
    }
}
