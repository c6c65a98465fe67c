package download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri

/** Downloads reels with Android's DownloadManager into the app's external "reels" folder. */
class VideoDownloader(private val context: Context) {
    val manager: DownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** Queues [url] as [fileName]; [hidden] keeps it out of the notification shade. Returns the download id. */
    fun download(url: String, fileName: String, hidden: Boolean): Long {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setNotificationVisibility(
                if (hidden) DownloadManager.Request.VISIBILITY_HIDDEN else DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationInExternalFilesDir(context, "reels", fileName)
        return manager.enqueue(request)
    }
}
