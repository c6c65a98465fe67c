/*
 * Backs a RecyclerView with a fixed list. Every row inflates item_select_chartlet, and
 * onBindViewHolder hands the element at that row's position to the subclass's bindData, so a
 * subclass only has to fill the cell.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.R

/** A list shown in item_select_chartlet cells; subclasses fill a cell in bindData. */
abstract class BaseRecyclerAdapter<T>(private val list: List<T>) : RecyclerView.Adapter<BaseRecyclerAdapter.Holder>() {
    /**
     * Holds the parent's context so that bindData can load resources for the cell.
     */
    class Holder(@JvmField val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView)

    abstract fun bindData(holder: Holder, data: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(parent.context, LayoutInflater.from(parent.context).inflate(R.layout.item_select_chartlet, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) = bindData(holder, list[position])
}
