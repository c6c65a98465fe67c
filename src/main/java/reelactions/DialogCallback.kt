package reelactions

import com.brinebex.videomaker.home.reels.VideoReelsActivity

/** The exit dialog's confirm: leaves the reels. */
class DialogCallback(private val activity: VideoReelsActivity) : () -> Unit {
    override fun invoke() = activity.finish()
}
