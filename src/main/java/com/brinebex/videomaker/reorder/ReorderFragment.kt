/*
 * Lists the host EditorActivity's clips, reading activity.videos on every bind, with an Up button
 * on every row except the first. A move reorders videos, then the player's media items, then calls
 * updateVideos, and finally redraws the list. The list is also refreshed each time the panel is
 * shown again.
 */
package com.brinebex.videomaker.reorder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.editor.closeEditorPanel
import com.brinebex.videomaker.editor.editorActivity
import databinding.FragmentReorderBinding
import databinding.ItemReorderBinding
import java.io.File

/** Lists the timeline's clips; Up moves a clip one place earlier in the timeline and the player. */
class ReorderFragment : Fragment() {
    private lateinit var binding: FragmentReorderBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentReorderBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.rvReorder.layoutManager = LinearLayoutManager(requireContext())
        binding.rvReorder.adapter = ClipAdapter()
        binding.btnDone.setOnClickListener { closeEditorPanel() }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Panels are hidden rather than removed, so showing this one again redraws rows for clips
        // that changed while it was hidden.
        if (!hidden) binding.rvReorder.adapter?.notifyDataSetChanged()
    }

    fun moveClip(from: Int, to: Int) {
        val activity = editorActivity
        // Moving from 2 to 1 in [A, B, C] removes C, then inserts it at 1, giving [A, C, B].
        activity.videos.add(to, activity.videos.removeAt(from))
        // Applies the same move to the player so its playlist order matches videos. It is skipped
        // when there is no player.
        activity.exoPlayer?.moveMediaItem(from, to)
        activity.updateVideos()
        binding.rvReorder.adapter?.notifyDataSetChanged()
    }

    private inner class ClipAdapter : RecyclerView.Adapter<ClipAdapter.Holder>() {
        inner class Holder(val item: ItemReorderBinding) : RecyclerView.ViewHolder(item.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemReorderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = editorActivity.videos.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val clip = editorActivity.videos[position]
            // Rows are numbered from 1 and show only the file name of the clip's original path.
            holder.item.tvClip.text = "${position + 1}. ${File(clip.originalFilePath).name}"
            holder.item.btnUp.visibility = if (position > 0) View.VISIBLE else View.INVISIBLE
            holder.item.btnUp.setOnClickListener {
                // The holder's position is read at click time, because the bound position goes
                // stale after moves.
                val from = holder.bindingAdapterPosition
                // Row 0 has no earlier place, so a click there, or on NO_POSITION (-1), does
                // nothing.
                if (from > 0) moveClip(from, from - 1)
            }
        }
    }
}
