package gallery

import com.brinebex.videomaker.savedvideos.SavedVideosActivity

/**
 * Runs on the UI thread after the audio folder scan: appends its folders to the video folders
 * already in namesList, puts "All" first when anything was found, then builds the pager and tabs.
 */
class FolderListRunnable(
    private val folders: List<String>,
    private val mode: Int,
    private val activity: SavedVideosActivity
) : Runnable {
    override fun run() {
        activity.namesList.addAll(folders)
        if (activity.namesList.isNotEmpty()) activity.namesList.add(0, "All")
        activity.setupViewPager()
        activity.setupTabLayout()
    }
}
