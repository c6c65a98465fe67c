/*
 * Builds each onboarding page on demand by inflating one layout and filling it by position from
 * three parallel arrays. The page count is the size of titles, so all three arrays must stay the
 * same length.
 */
package pager

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.brinebex.videomaker.R
import databinding.OnboardingPageBinding

/** The three onboarding pages: a coloured picture block, a title and a line of text each. */
class OnBoardingPagerAdapter(private val context: Context) : PagerAdapter() {
    private val titles = intArrayOf(R.string.onboarding_title_1, R.string.onboarding_title_2, R.string.onboarding_title_3)
    private val descriptions = intArrayOf(R.string.onboarding_desc_1, R.string.onboarding_desc_2, R.string.onboarding_desc_3)
    private val colors = intArrayOf(Color.rgb(255, 87, 34), Color.rgb(63, 81, 181), Color.rgb(76, 175, 80))

    override fun getCount() = titles.size

    /**
     * instantiateItem returns the page's root view as its key, so a match by identity pairs each
     * view with its page.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = OnboardingPageBinding.inflate(LayoutInflater.from(context), container, false)
        page.ivImage.setBackgroundColor(colors[position])
        page.tvTitle.setText(titles[position])
        page.tvDesc.setText(descriptions[position])
        container.addView(page.root)
        return page.root
    }

    /**
     * The key passed back here is that root view, so removing it drops the page.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
}
