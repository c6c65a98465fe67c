/*
 * A popup holding a horizontal RecyclerView over the shared items list. Callers fill items and
 * mark one with adapter.setSelectedItem; nothing in this class refreshes the list when those
 * change. Tapping a row hands its tag to the listener from setOnItemClickListener and then closes
 * the popup.
 */
package popup

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import model.TagItem

/** Lists the tags stacked under a tap on the tag line so one of them can be picked. */
class TagPopupWindow(context: Context) : PopupWindow(context) {
    val items: MutableList<TagItem> = ArrayList()
    val adapter = TagAdapter()
    private var onItemClick: ((TagItem) -> Unit)? = null
    /**
     * Converts dp to pixels: 8 dp of padding becomes 16 px at density 2.
     */
    private val density = context.resources.displayMetrics.density

    val contentLayout = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = this@TagPopupWindow.adapter
        setBackgroundColor(0xEE222222.toInt())
    }

    init {
        contentView = contentLayout
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // With both flags set, a touch outside the popup closes it.
        isOutsideTouchable = true
        isFocusable = true
    }

    fun setOnItemClickListener(listener: (TagItem) -> Unit) {
        onItemClick = listener
    }

    inner class TagAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var selected: TagItem? = null

        fun setSelectedItem(item: TagItem?) {
            selected = item
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val pad = (8 * density).toInt()
            val tv = TextView(parent.context).apply {
                setPadding(pad, pad, pad, pad)
                setTextColor(Color.WHITE)
            }
            return object : RecyclerView.ViewHolder(tv) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).apply {
                // A type-1 tag shows its text; any other type shows the word "Image".
                text = if (item.type == 1) item.content else "Image"
                setBackgroundColor(item.color)
                // The match is by identity, so an equal copy of the selected tag is not shown
                // bold.
                typeface = if (item === selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                setOnClickListener {
                    // The listener runs before dismiss, while the popup is still showing.
                    onItemClick?.invoke(item)
                    dismiss()
                }
            }
        }
    }
}
