package gallery

import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.IntentSenderRequest
import com.brinebex.videomaker.savedvideos.SavedVideosActivity
import logging.AppLogger

/**
 * Android 11+: the scan gives the file's media-store uri, and the delete request for it goes through
 * the activity's intentSenderLauncher; ResultCallbackHandler finishes the delete. A file the media
 * store does not know is the app's own and is deleted directly.
 */
class ScanCompletedListener(
    private val activity: SavedVideosActivity,
    private val uriList: ArrayList<String>
) : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String, uri: Uri?) {
        AppLogger.info("TAG onScanCompleted: $path $uri")
        activity.runOnUiThread {
            if (uri == null) {
                activity.updateCurrentPage(activity.position)
                return@runOnUiThread
            }
            uriList.add(uri.toString())
            val request = MediaStore.createDeleteRequest(activity.contentResolver, uriList.map(Uri::parse))
            activity.intentSenderLauncher.launch(IntentSenderRequest.Builder(request.intentSender).build())
        }
    }
}
