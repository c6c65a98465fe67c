package listeners

import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.chartlet.fragment.SelectChartletFragment

/** Click on a sticker cell; action 0 marks [data] as the sticker picked in its SelectChartletFragment. */
class StickerClickListener(private val adapter: RecyclerView.Adapter<*>, private val action: Int, private val data: String) :
    View.OnClickListener {
    override fun onClick(v: View) {
        if (action != 0) return
        FragmentManager.findFragment<SelectChartletFragment>(v).selectivePath = data
        adapter.notifyDataSetChanged()
    }
}
