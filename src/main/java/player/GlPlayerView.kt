package player

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Stand-in for a GL video renderer view (not rebuilt): it keeps the source and the progress
 * listener the editor gives it and draws nothing. The editor plays through ExoPlayer.
 */
class GlPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var source: String? = null
    private var progressListener: ((Long) -> Unit)? = null

    fun setDataSource(path: String) {
        source = path
    }

    fun setProgressListener(listener: (Long) -> Unit) {
        progressListener = listener
    }
}
