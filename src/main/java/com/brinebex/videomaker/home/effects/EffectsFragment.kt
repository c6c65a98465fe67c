/*
 * Shows effect categories as tabs over a ViewPager2, switching between a loading indicator, a
 * fallback layout and the pager. onResume either asks the host activity to fetch effects when the
 * shared view model has none, or builds the tabs from data it already holds. The onError callback
 * set in onViewCreated calls initViews when it gets an empty string and the view model has data.
 * tabsList is shared state: initViews fills it once, setupViewPager replaces it, and
 * setupTabLayout reads it by position to title each tab.
 */
package com.brinebex.videomaker.home.effects

import databinding.FragEffectsBinding
import viewmodel.MainViewModel
import utils.SharedPrefUtils
import analytics.AnalyticsProvider
import analytics.ScreenTracker
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.brinebex.videomaker.R
import com.brinebex.videomaker.activities.MainActivity
import com.google.android.material.tabs.TabLayoutMediator
import ads.NativeAdLoader

class EffectsFragment : Fragment() {
    /**
     * Inflated on first access and then kept for the fragment's lifetime, so every onCreateView
     * returns the same root.
     */
    private val binding: FragEffectsBinding by lazy {
        FragEffectsBinding.inflate(layoutInflater)
    }

    private var effectsPagerAdapter: EffectsPagerAdapter?=null
    private val mainVM: MainViewModel by activityViewModels()

    private val nativeAd: NativeAdLoader by lazy {
        NativeAdLoader(requireActivity())
    }
    private var tabsList = mutableListOf<String>()

    private val sharedPrefUtils: SharedPrefUtils by lazy {
        SharedPrefUtils(requireContext())
    }

    private fun initViews() {
        val list = mainVM.effects?.data?.map { it.type }
        // A null effects object or a data list with no entries leads to the fallback layout, with
        // loading hidden.
        if (mainVM.effects == null || list.isNullOrEmpty()) {
            binding.loading.isVisible = false
            binding.layout.isVisible = true
            return
        }
        // A filled tabsList means the pager is already built, so later onResume calls stop here
        // instead of making a new adapter.
        if(tabsList.isNotEmpty()) return
        list.forEach {
            tabsList.add(it)
        }
        setupViewPager()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ScreenTracker(AnalyticsProvider.getInstance()).trackScreen(javaClass.name)
        binding.loading.isVisible = true
        binding.layout.isVisible = false
        // An empty string marks a fetch without error; any other string shows the fallback layout.
        mainVM.onError = { exception ->
            binding.loading.isVisible = false
            if (exception.isEmpty()) {
                if (mainVM.effects?.data.isNullOrEmpty()) {
                    binding.layout.isVisible = true
                } else {
                    binding.layout.isVisible = false
                    initViews()
                }
            } else {
                binding.layout.isVisible = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("TAG", "effects: ${mainVM.effects}")
        // A null value means nothing is loaded yet. The safe cast skips the fetch when the host is
        // not MainActivity, which leaves loading visible.
        if (mainVM.effects == null){
            binding.loading.isVisible = true
            binding.layout.isVisible = false
            (activity as? MainActivity)?.fetchEffects()
        }else{
            initViews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The activity's view model outlives this view, so the callback that touches it goes too.
        mainVM.onError = null
    }


    private fun setupViewPager() {
        val effects = mainVM.effects
        val effectsList = effects?.data
        if (effects != null && !effectsList.isNullOrEmpty()) {
            // Tabs follow the data order, so types "Trending" and "AI Portrait" give two tabs in
            // that order.
            val list = effectsList.map { it.type }
            list.toMutableList().also {
                tabsList = it
            }
            if (tabsList.isEmpty()){
                binding.loading.isVisible = false
                binding.layout.isVisible = true
                return
            }
            val viewPager = binding.viewPager
            effectsPagerAdapter = EffectsPagerAdapter(requireActivity(), tabsList, effects)
            viewPager.adapter = effectsPagerAdapter
            // Keeps up to three pages on each side of the current one alive while paging.
            viewPager.offscreenPageLimit = 3
            binding.layout.isVisible = false
            binding.loading.isVisible = false
            setupTabLayout()
            return
        }
        binding.loading.isVisible = false
        binding.layout.isVisible = true
    }

    /**
     * Known type strings map to string resources, and any other type gets blank tab text.
     */
    private fun setupTabLayout() {
        // Use TabLayoutMediator to link TabLayout and ViewPager2
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            val title = when (tabsList[position]) {
                "Split Screen" -> getString(R.string.tab_split_screen)
                "Clone&Glitch" -> getString(R.string.tab_clone_glitch)
                "AI Portrait" -> getString(R.string.tab_ai_portrait)
                "Trending" -> getString(R.string.tab_trending)
                else -> ""
            }
            tab.text = title
        }.attach()

    }
}
