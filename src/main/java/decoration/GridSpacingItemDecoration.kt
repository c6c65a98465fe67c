/*
 * Computes each cell's insets from its adapter position alone: each column gets left and right
 * shares of spacing that sum to one spacing per gap, and only the first row gets a top inset.
 */
package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Even [spacing] px gaps around and between the cells of a [spanCount]-column grid. */
class GridSpacingItemDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Views without an adapter position, such as one being removed, get no offsets.
        if (position < 0) return
        val column = position % spanCount
        // With spacing 12 and 3 columns, columns 0, 1 and 2 get left 12, 8, 4 and right 4, 8, 12.
        // Each inner gap is therefore 4+8 = 12, and each outer edge is 12.
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + 1) * spacing / spanCount
        if (position < spanCount) outRect.top = spacing
        outRect.bottom = spacing
    }
}
