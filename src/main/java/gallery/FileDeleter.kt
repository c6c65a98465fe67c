package gallery

import com.brinebex.videomaker.savedvideos.SavedFoldersFragment
import com.brinebex.videomaker.savedvideos.SavedVideosActivity
import logging.AppLogger
import java.io.File

/**
 * Runs off the UI thread: deletes the file, then every page that listed it rebinds (an emptied page
 * drops its tab), and with no tabs left the activity shows its empty layout.
 */
class FileDeleter(
    private val name: String,
    private val activity: SavedVideosActivity,
    private val file: File,
    private val fragment: SavedFoldersFragment
) : Runnable {
    override fun run() {
        val deleted = !file.exists() || file.delete()
        AppLogger.info("TAG FileDeleter $name: ${file.path} deleted=$deleted")
        activity.runOnUiThread {
            for (page in activity.viewPagerAdapter.fragmentList.toList()) {
                if (page !is SavedFoldersFragment || page.view == null) continue
                if (page === fragment || page.fileList.remove(file)) SavedFoldersFragment.reloadFragment(page)
            }
            if (activity.namesList.isEmpty()) SavedFoldersFragment.reloadActivity(activity)
        }
    }
}
