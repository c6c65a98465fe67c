package reelactions

import androidx.viewpager2.widget.ViewPager2
import com.brinebex.videomaker.home.reels.VideoReelsActivity

/**
 * Follows the shown page: with ads on, the padding pages at both ends jump to the real page they copy;
 * otherwise the page becomes current and is loaded and played.
 */
class PageChangeCallback(private val activity: VideoReelsActivity, private val isAdsEnabled: Boolean) :
    ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        val last = activity.items.size - 1
        if (isAdsEnabled && last > 1 && (position == 0 || position == last)) {
            activity.binding.viewPager.setCurrentItem(if (position == 0) last - 1 else 1, false)
            return
        }
        activity.currentPosition = position
        activity.updatePageAd(position)
    }
}
