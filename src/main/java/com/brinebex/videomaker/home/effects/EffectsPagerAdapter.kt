/*
 * Builds each page on demand from a tab name. The page gets the items of the Effects category
 * whose type equals that name.
 */
package com.brinebex.videomaker.home.effects

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.brinebex.videomaker.aieffects.models.effects.Effects

/** One EffectSubFragment per category tab, holding that category's items. */
class EffectsPagerAdapter(activity: FragmentActivity, private val tabs: List<String>, private val effects: Effects) :
    FragmentStateAdapter(activity) {
    override fun getItemCount() = tabs.size

    override fun createFragment(position: Int): Fragment = EffectSubFragment().apply {
        name = tabs[position]
        // A tab with no matching category, or null data, gets an empty list.
        effectsList = effects.data?.firstOrNull { it.type == name }?.list ?: emptyList()
    }
}
