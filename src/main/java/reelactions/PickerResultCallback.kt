package reelactions

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import com.brinebex.videomaker.home.reels.VideoReelsActivity

/** The picked video (none if cancelled) goes to the effect screen. */
class PickerResultCallback(private val activity: VideoReelsActivity) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        result?.let { activity.onFilePicked(it) }
    }
}
