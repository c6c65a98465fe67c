package reelactions

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import com.brinebex.videomaker.home.reels.VideoReelsActivity
import utils.FileHelper
import java.io.File

/** The picked video (none if cancelled), as its file, goes to the effect screen. */
class PickerResultCallback(private val activity: VideoReelsActivity) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        result?.let { FileHelper.getPathFromUri(activity, it) }?.let { activity.onFilePicked(Uri.fromFile(File(it))) }
    }
}
