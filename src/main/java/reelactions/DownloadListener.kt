package reelactions

import com.brinebex.videomaker.aieffects.models.effects.Item
import com.brinebex.videomaker.home.reels.VideoReelsActivity

/** When a reel's download ends: forget its id, and replay the page from the saved file if it still shows. */
class DownloadListener(private val activity: VideoReelsActivity, private val item: Item, private val position: Int) {
    fun onDownloadFinished(success: Boolean) {
        activity.downloadIds.remove(item.title.replace(" ", "") + ".mp4")
        if (success && !activity.isDestroyed && activity.currentPosition == position) activity.playVideo(position)
    }
}
