package selectarea

import android.content.Context
import com.brinebex.videomaker.timeline.widget.TagLineView
import com.brinebex.videomaker.timeline.widget.SelectAreaView
import model.TagItem

/** Listener of the select area while a tag is selected: dragging an edge moves the tag's start or end. */
open class TagSelectAreaChangeListener(private val tagView: TagLineView, protected val context: Context) :
    SelectAreaView.OnChangeListener {
    private var item: TagItem? = null

    /** The tag whose times the next drags change. */
    fun updateTimeSetData(item: TagItem) {
        this.item = item
    }

    override fun onTouchStart() {}

    override fun onTouchEnd() {}

    override fun onChange(startTime: Long, endTime: Long) {
        val tag = item ?: return
        tag.startTime = startTime
        tag.endTime = endTime
        tagView.invalidate()
    }
}
