package reelactions

import com.brinebex.videomaker.home.reels.VideoReelsActivity

/** Plays the page once it is ready, if it is still the one shown. */
class PageReadyTask(private val activity: VideoReelsActivity, private val position: Int) : Runnable {
    override fun run() {
        if (!activity.isDestroyed && activity.currentPosition == position) activity.playVideo(position)
    }
}
