package reelactions

import android.view.View
import com.brinebex.videomaker.home.reels.VideoReelsActivity

/** A new page starts loading: the intro hint of the previous one goes away. */
class HideIntroTask(private val activity: VideoReelsActivity) : Runnable {
    override fun run() {
        activity.introJob?.cancel()
        activity.binding.introLayout.visibility = View.GONE
    }
}
