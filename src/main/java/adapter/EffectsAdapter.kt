/*
 * Binds each effect Item into an ItemEffectBinding card. onBindViewHolder writes the title and
 * view count, shows the premium badge only when isPremium is set, and sets a click listener that
 * passes that row's item to the caller's onClick.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.aieffects.models.effects.Item
import databinding.ItemEffectBinding

/** Grid of effect cards (title and view count); a tap hands the item to onClick. */
class EffectsAdapter(private val items: List<Item>, private val onClick: (Item) -> Unit) :
    RecyclerView.Adapter<EffectsAdapter.Holder>() {
    class Holder(val binding: ItemEffectBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemEffectBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.tvTitle.text = item.title
        holder.binding.tvViews.text = item.viewCount
        // GONE, not INVISIBLE, so a non-premium card leaves no gap where the badge would be. Both
        // cases are set because holders are recycled and may still carry the last row's state.
        holder.binding.tvPremium.visibility = if (item.isPremium) android.view.View.VISIBLE else android.view.View.GONE
        holder.binding.root.setOnClickListener { onClick(item) }
    }
}
