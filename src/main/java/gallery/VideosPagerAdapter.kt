package gallery

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.brinebex.videomaker.savedvideos.SavedFoldersFragment
import com.brinebex.videomaker.savedvideos.SavedVideosActivity

/** One SavedFoldersFragment per tab name; "All" pages get the empty name. Pages leave fragmentList when emptied. */
class VideosPagerAdapter(activity: SavedVideosActivity) : FragmentStateAdapter(activity) {

    val fragmentList: MutableList<Fragment> =
        activity.namesList.map { SavedFoldersFragment(if (it == "All") "" else it) }.toMutableList()

    override fun getItemCount() = fragmentList.size

    override fun createFragment(position: Int) = fragmentList[position]

    // Ids follow the fragments, so a removed page is not reused for the next one.
    override fun getItemId(position: Int) = System.identityHashCode(fragmentList[position]).toLong()

    override fun containsItem(itemId: Long) = fragmentList.any { System.identityHashCode(it).toLong() == itemId }
}
