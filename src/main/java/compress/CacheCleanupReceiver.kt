package compress

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import logging.AppLogger
import utils.StorageUtils

/** Fired by the compress screen's repeating alarm: deletes the app's cached media (camera clips, copies, parts). */
class CacheCleanupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        AppLogger.info("TAG CacheCleanupReceiver: clearing caches")
        listOfNotNull(context.externalCacheDir, context.cacheDir).forEach { StorageUtils.deleteFilesAndFolders(it) }
    }
}
