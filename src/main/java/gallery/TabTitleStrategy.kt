package gallery

import com.brinebex.videomaker.savedvideos.SavedVideosActivity
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/** Tab titles are the activity's namesList, aligned with the pager's pages. */
class TabTitleStrategy(private val activity: SavedVideosActivity) : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = activity.namesList[position]
    }
}
