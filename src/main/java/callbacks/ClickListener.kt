package callbacks

import android.view.View
import com.brinebex.videomaker.home.reels.VideoReelsActivity

/** The reels' action button: picks a video for the shown effect (the int selects that action, 1). */
class ClickListener(private val action: Int, private val activity: VideoReelsActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (action == 1) activity.pickFileLauncher.launch("video/*")
    }
}
