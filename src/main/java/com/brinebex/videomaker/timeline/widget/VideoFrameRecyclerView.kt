package com.brinebex.videomaker.timeline.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.AttributeSet
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.VideoClip

/** Frames of the video at [uri] at the given times (ms), each handed over as it is decoded. Runs off the UI thread. */
suspend fun loadVideoFrames(context: Context, uri: Uri, timesMs: List<Long>, onFrame: (Long, Bitmap) -> Unit) {
    val frames = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            timesMs.mapNotNull { t ->
                retriever.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { b ->
                    // Frames are kept small: about 160 px on the long side.
                    val f = 160f / maxOf(b.width, b.height)
                    t to if (f < 1f) Bitmap.createScaledBitmap(b, (b.width * f).toInt().coerceAtLeast(1), (b.height * f).toInt().coerceAtLeast(1), true) else b
                }
            }
        } catch (e: Exception) {
            emptyList()
        } finally {
            try { retriever.release() } catch (_: Exception) { }
        }
    }
    frames.forEach { (t, b) -> onFrame(t, b) }
}

fun pathUri(path: String): Uri = if (path.startsWith("/")) Uri.fromFile(java.io.File(path)) else Uri.parse(path)

/** Draws [bmp] into [dst] cropped to the centre, or a grey tile when there is no frame yet. */
fun drawFrameTile(canvas: Canvas, bmp: Bitmap?, dst: RectF, paint: Paint) {
    if (bmp == null) {
        paint.color = Color.DKGRAY
        canvas.drawRect(dst.left + 1, dst.top, dst.right - 1, dst.bottom, paint)
        return
    }
    val want = dst.width() / dst.height()
    val have = bmp.width.toFloat() / bmp.height
    val src = if (have > want) {
        val w = (bmp.height * want).toInt(); Rect((bmp.width - w) / 2, 0, (bmp.width + w) / 2, bmp.height)
    } else {
        val h = (bmp.width / want).toInt(); Rect(0, (bmp.height - h) / 2, bmp.width, (bmp.height + h) / 2)
    }
    canvas.drawBitmap(bmp, src, dst, paint)
}

/**
 * The editor's frame strip: one item per clip, as wide as the clip's duration at the timeline
 * scale, filled with the clip's frames. Scrolling it moves the timeline time under the centre line
 * (the left padding edge).
 */
class VideoFrameRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs), ZoomFrameLayout.TimeLineChild {

    /** Half of the gap drawn between two clips, in pixels. */
    val halfDurationSpace = (resources.displayMetrics.density * 2).toInt()
    override var zoomValue: TimeLineValue? = null
    private var clips: List<VideoClip> = emptyList()
    private var hasBorder = true
    private var laidOutScale = 0f
    private val frameCache = LruCache<String, Bitmap>(200)
    private val tried = HashSet<String>()
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = resources.displayMetrics.density * 2
    }

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        clipToPadding = false
        itemAnimator = null
        adapter = FrameAdapter()
        addItemDecoration(object : ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                val pos = parent.getChildAdapterPosition(view)
                outRect.left = if (pos > 0) halfDurationSpace else 0
                outRect.right = if (pos < clips.size - 1) halfDurationSpace else 0
            }
        })
    }

    fun setHasBorder(hasBorder: Boolean) {
        this.hasBorder = hasBorder
        for (i in 0 until childCount) getChildAt(i).invalidate()
    }

    fun setVideoData(videos: List<VideoClip>) {
        clips = videos
        adapter?.notifyDataSetChanged()
    }

    /** Re-measures every clip after its trim, speed or the scale changed, and keeps the time centred. */
    fun rebindFrameInfo() {
        adapter?.notifyDataSetChanged()
        updateTimeLine()
    }

    private fun clipWidth(clip: VideoClip) =
        (clip.durationMs * (zoomValue?.scale ?: 0.1f)).toInt().coerceAtLeast(1)

    override fun updateTimeLine() {
        val v = zoomValue ?: return
        if (clips.isEmpty()) return
        // A new zoom changes every clip's width.
        if (v.scale != laidOutScale) {
            laidOutScale = v.scale
            adapter?.notifyDataSetChanged()
        }
        var start = 0L
        var index = clips.size - 1
        for ((i, clip) in clips.withIndex()) {
            if (v.time < start + clip.durationMs || i == clips.size - 1) { index = i; break }
            start += clip.durationMs
        }
        val offset = ((v.time - start) * v.scale).toInt() + if (index > 0) halfDurationSpace else 0
        if (adapter?.itemCount == clips.size) {
            (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, -offset)
        }
    }

    /** A user scroll (dx != 0) sets the timeline time to the time under the centre line. */
    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        if (dx == 0) return
        val v = zoomValue ?: return
        val center = paddingLeft
        var best: View? = null
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (center >= child.left - halfDurationSpace && center <= child.right + halfDurationSpace) { best = child; break }
        }
        val time = if (best == null) {
            if (childCount > 0 && center < getChildAt(0).left) 0L else v.duration
        } else {
            val pos = getChildAdapterPosition(best)
            if (pos < 0 || pos >= clips.size) return
            var start = 0L
            for (i in 0 until pos) start += clips[i].durationMs
            start + ((center - best.left) / v.scale).toLong().coerceIn(0L, clips[pos].durationMs)
        }
        v.updateTime(time)
        (parent as? ZoomFrameLayout)?.onTimeScrolled(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scope.cancel()
    }

    private inner class FrameAdapter : Adapter<ViewHolder>() {
        override fun getItemCount() = clips.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            object : ViewHolder(ClipFramesView(parent.context)) {}

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.itemView as ClipFramesView
            view.layoutParams = LayoutParams(clipWidth(clips[position]), ViewGroup.LayoutParams.MATCH_PARENT)
            view.bind(clips[position])
        }
    }

    /** One clip: its frames side by side, one square tile per frame. */
    private inner class ClipFramesView(context: Context) : View(context) {
        private var clip: VideoClip? = null
        private val dst = RectF()

        fun bind(clip: VideoClip) {
            this.clip = clip
            invalidate()
        }

        private fun key(clip: VideoClip, t: Long) = clip.originalFilePath + "@" + t

        /** Source time of tile k, rounded to 100 ms so near times share one frame. */
        private fun tileTime(clip: VideoClip, k: Int, tile: Int): Long {
            val scale = zoomValue?.scale ?: 0.1f
            val t = clip.startAtMs + ((k * tile + tile / 2) / scale * clip.speed).toLong()
            return t.coerceAtMost(maxOf(clip.startAtMs, clip.endAtMs - 1)) / 100 * 100
        }

        override fun onDraw(canvas: Canvas) {
            val clip = clip ?: return
            val tile = height.coerceAtLeast(1)
            val n = (width + tile - 1) / tile
            val missing = ArrayList<Long>()
            for (k in 0 until n) {
                val t = tileTime(clip, k, tile)
                val bmp = frameCache.get(key(clip, t))
                if (bmp == null && tried.add(key(clip, t))) missing.add(t)
                dst.set((k * tile).toFloat(), 0f, ((k + 1) * tile).toFloat().coerceAtMost(width.toFloat()), height.toFloat())
                drawFrameTile(canvas, bmp, dst, paint)
            }
            if (hasBorder) canvas.drawRect(1f, 1f, width - 1f, height - 1f, borderPaint)
            if (missing.isNotEmpty()) {
                scope.launch {
                    loadVideoFrames(context, pathUri(clip.originalFilePath), missing.distinct()) { t, b ->
                        frameCache.put(key(clip, t), b)
                    }
                    invalidate()
                }
            }
        }
    }
}
