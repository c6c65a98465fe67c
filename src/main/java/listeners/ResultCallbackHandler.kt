package listeners

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.brinebex.videomaker.savedvideos.SavedVideosActivity

/** Result of the media-store delete request: once allowed, the current page drops the item at activity.position. */
class ResultCallbackHandler(private val mode: Int, private val activity: SavedVideosActivity) :
    ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) activity.updateCurrentPage(activity.position)
    }
}
