/*
 * Shows one category's effects in a grid RecyclerView through an AiEffectAdapter, sharing
 * AiEffectsViewModel with the host activity. onViewCreated sizes the grid, reads premium status,
 * builds the adapter and then observes the view model's refresh and selected-effect LiveData. The
 * adapter's releaseState is set true on refresh and view destruction and false on pause and
 * resume, and a refresh also rebinds every item. Premium status is read at pause and checked again
 * at resume, so an upgrade made while the fragment was away redraws the grid once.
 */
package com.brinebex.videomaker.aieffects

import databinding.AiEffectBinding

import decoration.GridSpacingItemDecoration

import utils.SharedPrefUtils

import analytics.AnalyticsProvider
import analytics.ScreenTracker

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.brinebex.videomaker.R
import com.brinebex.videomaker.aieffects.models.effects.Item

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import effects.AiEffectAdapter
import effects.AiEffectsViewModel

class AiEffectFragment : Fragment() {

    lateinit var aiEffectAdapter: AiEffectAdapter
    private var gridColumnCount = 2
    var galleryGridSize = 0
    private var galleryTextSize = 0f
    /**
     * Handed to the adapter when initAdapter runs, so assigning a new list later reaches the grid
     * only through a newly built adapter.
     */
    var list: List<Item>? = emptyList()
    /**
     * Must equal the category carried by selectedEffect for auto-scrolling to happen, so while it
     * stays empty the grid never scrolls itself.
     */
    var categoryName: String = ""
    /**
     * Last known premium status, compared in onResume to detect an upgrade.
     */
    private var becamePremium = false

    private val aiEffectsViewModel: AiEffectsViewModel by activityViewModels()
    private val sharedPrefUtils by lazy { SharedPrefUtils(requireContext()) }
    /**
     * Inflated on first access and then kept for the fragment's lifetime, so onCreateView returns
     * the same root each time the view is recreated.
     */
    private val binding by lazy { AiEffectBinding.inflate(layoutInflater) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        ScreenTracker(AnalyticsProvider.getInstance()).trackScreen(this@AiEffectFragment.javaClass.name)

        // Each column gets an equal share of the screen width, e.g. 1080 px over 2 columns gives
        // 540 px per cell.
        galleryGridSize = resources.displayMetrics.widthPixels / gridColumnCount

        // One column uses 19, two use 14, and wider grids lose one per column, e.g. 3 columns give
        // 11.
        galleryTextSize = when (gridColumnCount) {
            1 -> 19
            2 -> 14
            else -> 14 - gridColumnCount
        }.toFloat()

        becamePremium = sharedPrefUtils.isPremium()

        initAdapter()

        val refreshLiveData = aiEffectsViewModel.refreshEffects
        refreshLiveData.observe(viewLifecycleOwner) { isRefresh ->
            if (isRefresh) {
                refresh()
                // Resetting the flag makes each request refresh once instead of again when
                // LiveData hands its latest value to a new observer after the view is recreated.
                refreshLiveData.postValue(false)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initAdapter(isFirstInit: Boolean = true) {
        // A new adapter is built on every call from the current list and categoryName.
        aiEffectAdapter = AiEffectAdapter(
            requireActivity(),
            list,
            categoryName,
            aiEffectsViewModel
        )
        binding.recyclerView.apply {
            layoutManager = GridLayoutManager(requireContext(), this@AiEffectFragment.gridColumnCount)
            // The decoration is only added once per RecyclerView; the kept binding hands back the
            // same one when the view is recreated, and adding it again would stack the spacing.
            if (isFirstInit && itemDecorationCount == 0) {
                val spacing = this.resources.getDimensionPixelSize(R.dimen.grid_spacing)
                this.addItemDecoration(
                    GridSpacingItemDecoration(
                        spacing,
                        gridColumnCount
                    )
                )
            }

            this.adapter = aiEffectAdapter
            this.isNestedScrollingEnabled = false
        }

        aiEffectAdapter.notifyDataSetChanged()

        autoScrollToSelectedEffect()
    }

    private fun autoScrollToSelectedEffect() {
        // Observed with the view's lifecycle, so the observer goes away with the view; negative
        // positions, empty category names and other categories' selections are ignored.
        aiEffectsViewModel.selectedEffect.observe(viewLifecycleOwner) { (effectPosition, categoryName) ->
            if (effectPosition >= 0 && categoryName.isNotEmpty() && categoryName == this@AiEffectFragment.categoryName) lifecycleScope.launch(
                Dispatchers.Main
            ) {
                // Bring the selected effect into view inside the scroll container
                val selectedView = binding.recyclerView.layoutManager?.findViewByPosition(effectPosition)
                    ?: return@launch
                // findViewByPosition only finds laid-out children, so an item not yet on screen
                // gives null and no scroll; the child's top is measured inside the RecyclerView,
                // which scrolls as a whole in nestedScrollView because its own nested scrolling is
                // off.
                binding.nestedScrollView.smoothScrollTo(0, selectedView.top)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun refresh() {
        aiEffectAdapter.run {
            // Set before notifyDataSetChanged so the flag is already true when items rebind.
            releaseState.value = true
            notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // aiEffectAdapter is lateinit and assigned only in initAdapter, so this guard avoids an
        // UninitializedPropertyAccessException when no view was created.
        if (!this::aiEffectAdapter.isInitialized) return
        aiEffectAdapter.releaseState.value = true
    }

    override fun onPause() {
        super.onPause()
        // Read before the guard so onResume compares against the status at pause even when no
        // adapter exists.
        becamePremium = sharedPrefUtils.isPremium()

        if (!this::aiEffectAdapter.isInitialized) return

        aiEffectAdapter.releaseState.value = false
    }

    override fun onResume() {
        super.onResume()

        if (!this::aiEffectAdapter.isInitialized) return

        // Cleared before a possible refresh below, which sets it true again.
        aiEffectAdapter.releaseState.value = false

        // Only a false-to-true change refreshes: false at pause and true now redraws once, while
        // an already premium user skips this check.
        if (!becamePremium) {
            becamePremium = sharedPrefUtils.isPremium()
            if (becamePremium) refresh()
        }
    }

    companion object{
    }
}
