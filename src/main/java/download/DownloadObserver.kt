/*
 * Polls DownloadManager: the constructor schedules the first check one second after creation, and
 * each check either reports to the listener or schedules itself again. Observation therefore
 * starts on construction and needs no further call.
 */
package download

import android.app.DownloadManager
import android.os.Handler
import android.os.Looper
import reelactions.DownloadListener

/** Checks a download every second until it succeeds, fails or disappears, then tells the listener. */
class DownloadObserver(private val manager: DownloadManager, private val downloadId: Long, private val listener: DownloadListener) {
    /**
     * The handler uses the main looper, so check() and the listener callback run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        handler.postDelayed(::check, 1000)
    }

    private fun check() {
        // A null cursor, or an id that is no longer listed, counts as failed.
        val status = manager.query(DownloadManager.Query().setFilterById(downloadId))?.use { c ->
            if (c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else DownloadManager.STATUS_FAILED
        } ?: DownloadManager.STATUS_FAILED
        // Pending, running and paused statuses fall to else and are checked again a second later.
        // Because nothing is scheduled after a report, the listener hears at most once.
        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> listener.onDownloadFinished(true)
            DownloadManager.STATUS_FAILED -> listener.onDownloadFinished(false)
            else -> handler.postDelayed(::check, 1000)
        }
    }
}
