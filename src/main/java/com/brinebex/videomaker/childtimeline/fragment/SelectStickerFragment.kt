/*
 * Lists every asset under stickers/ as a "stickers/<name>" path in a five-column grid backed by an
 * inline adapter. Each tap makes the editor's tagView visible and passes the tapped path to
 * addImageTag. Done closes the panel through closeEditorPanel.
 */
package com.brinebex.videomaker.childtimeline.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.editor.closeEditorPanel
import com.brinebex.videomaker.editor.editorActivity
import databinding.FragmentSelectStickerBinding
import databinding.ItemStickerBinding

/** Sticker grid from assets/stickers; a tap puts that image on the tag line at the current time. */
class SelectStickerFragment : Fragment() {
    private lateinit var binding: FragmentSelectStickerBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSelectStickerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // assets.list may return null, and orEmpty turns that into an empty grid.
        val stickers = requireContext().assets.list("stickers").orEmpty().map { "stickers/$it" }
        binding.rvStickers.layoutManager = GridLayoutManager(requireContext(), 5)
        binding.rvStickers.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                ItemStickerBinding.inflate(LayoutInflater.from(parent.context), parent, false).root
            ) {}

            override fun getItemCount() = stickers.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // The anonymous holder keeps no binding, so each bind rebuilds one from the
                // holder's view.
                val item = ItemStickerBinding.bind(holder.itemView)
                // Each bind decodes the sticker again from assets, and use closes the stream after
                // decoding.
                item.ivSticker.setImageBitmap(requireContext().assets.open(stickers[position]).use { BitmapFactory.decodeStream(it) })
                item.root.setOnClickListener {
                    editorActivity.binding.tagView.visibility = View.VISIBLE
                    // Reads bindingAdapterPosition at click time rather than the captured
                    // position, so the tap uses the holder's current row.
                    editorActivity.addImageTag(stickers[holder.bindingAdapterPosition])
                }
            }
        }
        binding.btnDone.setOnClickListener { closeEditorPanel() }
    }
}
