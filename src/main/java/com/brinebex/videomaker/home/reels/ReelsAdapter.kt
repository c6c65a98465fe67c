package com.brinebex.videomaker.home.reels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.aieffects.models.effects.Item
import databinding.ItemReelBinding
import reelactions.ReelClickListener

/** Full-screen reel pages; holders keeps the bound holder of each position for the player. */
class ReelsAdapter(private val items: ArrayList<Item>, private val clickListener: ReelClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val holders = HashMap<Int, RecyclerView.ViewHolder>()

    class ViewHolder(val binding: ItemReelBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ViewHolder(ItemReelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holders.entries.removeAll { it.value === holder }
        holders[position] = holder
        val binding = (holder as ViewHolder).binding
        binding.tvTitle.text = item.title
        binding.tvViews.text = item.viewCount
        binding.tvTitle.visibility = if (item.isAd) View.GONE else View.VISIBLE
        // The page shown gets the activity's player, which may have been started before this page was bound.
        binding.playerView.player = (binding.root.context as? VideoReelsActivity)?.takeIf { it.currentPosition == position }?.player
        binding.root.setOnClickListener { clickListener.onReelClicked() }
    }
}
