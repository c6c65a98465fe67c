/*
 * Reads the current selection from the shared AiEffectsViewModel on every bind and writes a new
 * SelectedEffect to it on tap. The adapter does not observe selectedEffect itself, so the
 * highlight changes only when its rows are rebound. Each tap replaces the whole selection and tags
 * it with this adapter's categoryName.
 */
package effects

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.R
import com.brinebex.videomaker.aieffects.models.SelectedEffect
import com.brinebex.videomaker.aieffects.models.effects.Item
import databinding.ItemEffectBinding

/** One category's effects; the selected one is highlighted and a tap selects it in the view model. */
class AiEffectAdapter(
    private val activity: FragmentActivity,
    private val list: List<Item>?,
    private val categoryName: String,
    private val vm: AiEffectsViewModel
) : RecyclerView.Adapter<AiEffectAdapter.Holder>() {
    /** Set by the page: true once its views are released or rebound, false while it shows. */
    val releaseState = MutableLiveData(false)

    class Holder(val binding: ItemEffectBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemEffectBinding.inflate(LayoutInflater.from(activity), parent, false))

    /**
     * A null list shows no rows, so the list!! in onBindViewHolder runs only when the list exists.
     */
    override fun getItemCount() = list?.size ?: 0

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = list!![position]
        // An item counts as selected only when both category and name match, so an effect with the
        // same name in another category stays plain. With no selection yet, the check is false.
        val selected = vm.selectedEffect.value?.let { it.category == categoryName && it.name == item.name } == true
        holder.binding.tvTitle.text = item.title
        holder.binding.tvViews.text = item.name
        holder.binding.tvPremium.visibility = if (item.isPremium) View.VISIBLE else View.GONE
        holder.binding.root.setBackgroundColor(
            ContextCompat.getColor(activity, if (selected) R.color.colorAccent else R.color.colorPrimary)
        )
        holder.binding.root.setOnClickListener {
            // position is the adapter position captured at bind time, and it is stored in
            // SelectedEffect as given.
            vm.selectedEffect.value = SelectedEffect(position, categoryName, item.name, item.isPremium, downloadUrl = item.url)
        }
    }
}
