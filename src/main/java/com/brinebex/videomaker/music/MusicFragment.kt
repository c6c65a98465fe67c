/*
 * Inflates the music layout and, on first creation only, puts a MusicSubFragment holding the
 * current musicItems into its container. Callers can show or hide the empty-state view through
 * toggleNoDataLayout.
 */
package com.brinebex.videomaker.music

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brinebex.videomaker.R
import model.MusicItem

/** Hosts the music list (a MusicSubFragment of [musicItems]) and the "no music" state it toggles. */
class MusicFragment : Fragment() {
    /**
     * Must be set before the view is created, because it is handed to the sub-fragment only in
     * onCreateView.
     */
    var musicItems: List<MusicItem> = listOf()
    private var noDataLayout: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_music, container, false)
        noDataLayout = root.findViewById(R.id.noDataLayout)
        // Skipped when state is restored, when the child fragment manager brings back the earlier
        // sub-fragment itself.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.musicContainer, MusicSubFragment().apply { rvMusicItems = musicItems })
                .commit()
        }
        return root
    }

    fun toggleNoDataLayout(show: Boolean) {
        // Does nothing before onCreateView, while noDataLayout is still null.
        noDataLayout?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
