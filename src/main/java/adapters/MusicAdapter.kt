/*
 * Lists music tracks and highlights the one held in the editor view model's selectedMusic. A tap
 * writes that item into selectedMusic and rebinds every row, so the old highlight clears and the
 * new one shows. The selection lives only in the view model, not in the adapter.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.R
import databinding.ItemMusicBinding
import editing.EditorViewModel
import model.MusicItem
import java.util.Locale

/** Music rows (title, length); a tap selects the track in the editor's view model. */
class MusicAdapter(val musicList: List<MusicItem>?, private val viewModel: EditorViewModel) :
    RecyclerView.Adapter<MusicAdapter.Holder>() {
    class Holder(val binding: ItemMusicBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemMusicBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * A null list shows as empty, so the !! in onBindViewHolder is reached only when there are
     * rows.
     */
    override fun getItemCount() = musicList?.size ?: 0

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = musicList!![position]
        val seconds = item.durationMs / 1000
        holder.binding.tvMusicTitle.text = item.title
        // Integer division gives whole seconds, e.g. 125400 ms → 125 s → "2:05". Locale.US keeps
        // the digits ASCII.
        holder.binding.tvMusicDuration.text = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
        val selected = viewModel.selectedMusic.value == item
        holder.binding.root.setBackgroundColor(
            ContextCompat.getColor(holder.itemView.context, if (selected) R.color.bgLight else R.color.white)
        )
        holder.binding.root.setOnClickListener {
            viewModel.selectedMusic.value = item
            notifyDataSetChanged()
        }
    }
}
