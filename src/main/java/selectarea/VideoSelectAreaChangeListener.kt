package selectarea

import android.content.Context
import com.brinebex.videomaker.timeline.widget.SelectAreaView

/**
 * Listener of the select area while a clip is selected: the host hears when a drag starts and
 * ends. The clip's range itself is not edited here.
 */
abstract class VideoSelectAreaChangeListener(protected val context: Context) : SelectAreaView.OnChangeListener {
    override fun onChange(startTime: Long, endTime: Long) {}
}
