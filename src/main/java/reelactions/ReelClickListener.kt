package reelactions

import com.brinebex.videomaker.home.reels.VideoReelsActivity

/** A tap on a reel pauses or resumes its player. */
class ReelClickListener(private val activity: VideoReelsActivity) {
    fun onReelClicked() {
        activity.player?.let { it.playWhenReady = !it.playWhenReady }
    }
}
