package callbacks

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.brinebex.videomaker.home.reels.VideoReelsActivity

/** A video chosen through activityLauncher goes on like one from the picker. */
class LauncherCallback(private val activity: VideoReelsActivity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) result.data?.data?.let { activity.onFilePicked(it) }
    }
}
