/*
 * Shows one group of effects as a two-column grid. A caller sets effectsList before the view
 * exists. onViewCreated tracks the screen and then calls initAdapter. initAdapter gives each item
 * a random view-count label and appends the items to the shared EffectsStore. Tapping an item, or
 * the activity-wide openFirstEffect flag, sets EffectsStore.selectedItem and starts
 * VideoReelsActivity.
 */
package com.brinebex.videomaker.home.effects

import databinding.FragmentEffectSubBinding

import shared.EffectsStore
import viewmodel.MainViewModel

import analytics.AnalyticsProvider
import analytics.ScreenTracker

import adapter.EffectsAdapter

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager

import com.brinebex.videomaker.aieffects.models.effects.Item
import com.brinebex.videomaker.home.reels.VideoReelsActivity

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round
import kotlin.random.Random

class EffectSubFragment : Fragment() {

    companion object {

    }

    private val binding by lazy {
        FragmentEffectSubBinding.inflate(layoutInflater)
    }

    /**
     * Scoped to the host activity, so the openFirstEffect flag is shared beyond this fragment.
     */
    private val mainVM by activityViewModels<MainViewModel>()


    /**
     * Must be assigned before onViewCreated runs; while it is null, initAdapter builds nothing.
     */
    var effectsList: List<Item>? = null
    var name = ""


    @SuppressLint("NotifyDataSetChanged")
    private fun initAdapter() {
        // A local copy lets the compiler smart-cast the mutable property to non-null.
        val effectsList = effectsList
        if (effectsList != null) {
            mainVM.openFirstEffect.observe(viewLifecycleOwner) {
                if (it) {
                    // Opens the first item, then resets the flag so it fires once per trigger; an
                    // empty list would throw here.
                    EffectsStore.selectedItem = effectsList[0]
                    activity?.startActivity(Intent(activity, VideoReelsActivity::class.java))
                    mainVM.openFirstEffect.value = false
                }
            }

            // Random view count shown as e.g. "532k" or "1M"
            effectsList.forEach {
                val count = Random.nextInt(50000, 1000001).toDouble()
                val suffixes = arrayOf("", "k", "M", "B")
                // The bound 1000001 is exclusive, so the count runs from 50000 to 1000000. Index
                // is therefore 1 (k), or 2 (M) only for exactly 1000000.
                val index = (floor(log10(count)) / 3).toInt()
                val scaled = count / 10.0.pow(index * 3)
                // Whole values print without decimals; e.g. 532000 gives "532k". Others are
                // rounded to one place; e.g. 53270 gives 53.27, then 53.3, so "53.3k".
                val formatted: Any = if (scaled % 1 == 0.0) scaled.toInt().toString() else round(scaled * 10) / 10.0
                it.viewCount = "$formatted${suffixes[index]}"
            }

            // Items are appended rather than replaced, so every call adds them to the store again.
            EffectsStore.effects.addAll(effectsList)

            val adapter = EffectsAdapter(effectsList) {
                EffectsStore.selectedItem = it
                activity?.startActivity(Intent(activity, VideoReelsActivity::class.java))
            }

            binding.recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
            binding.recyclerView.adapter = adapter
            binding.recyclerView.isNestedScrollingEnabled = false
            adapter.notifyDataSetChanged()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ScreenTracker(AnalyticsProvider.getInstance()).trackScreen(javaClass.name)
        initAdapter()
    }
}
