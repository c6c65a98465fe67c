/*
 * Shows a vertical list of music items inside a parent MusicFragment, with the adapter sharing the
 * activity-scoped EditorViewModel. rvMusicItems is read only when initView runs, so it must be set
 * before the view is created. onViewCreated logs the screen and then calls initView, which builds
 * the adapter, hides the loader and tells the parent whether the list is empty.
 */
package com.brinebex.videomaker.music

import model.MusicItem
import adapters.MusicAdapter
import databinding.MusicSubBinding
import editing.EditorViewModel
import analytics.AnalyticsProvider
import analytics.ScreenTracker

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MusicSubFragment : Fragment() {
    /**
     * Lazy, so one binding is created per fragment instance, on first access in onCreateView.
     */
    val binding by lazy { MusicSubBinding.inflate(layoutInflater) }
    var isVideoTab: Boolean = false
    var rvMusicItems: List<MusicItem> = listOf()
    var adapter: MusicAdapter? = null
    /**
     * Scoped to the hosting activity, so other fragments of that activity get the same instance.
     */
    private val editorViewModel: EditorViewModel by activityViewModels()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        binding.root
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenTracker(AnalyticsProvider.getInstance()).trackScreen(javaClass.name)
        super.onViewCreated(view, savedInstanceState)
        initView()
    }
    @SuppressLint("NotifyDataSetChanged")
    fun initView() {
        // Returns early when the fragment is not attached, because requireContext and
        // requireParentFragment would throw.
        if (!isAdded) return
        adapter = MusicAdapter(rvMusicItems, editorViewModel)
        binding.rvMusic.apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            // Inside apply, a bare adapter means the RecyclerView's own property, so the
            // fragment's field needs the qualified this.
            adapter = this@MusicSubFragment.adapter
            adapter?.notifyDataSetChanged()
            visibility = View.VISIBLE
        }
        // The loader is hidden only after the list has been attached and made visible.
        binding.llLoader.visibility = View.GONE

        // Update MusicFragment's noDataLayout visibility
        (requireParentFragment() as? MusicFragment)?.toggleNoDataLayout(adapter?.musicList?.isEmpty() == true)
    }

    companion object
}
