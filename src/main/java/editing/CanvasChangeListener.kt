package editing

/** 0 means the clip's own aspect ratio. */
interface CanvasChangeListener {
    fun onCanvasAspectRatioChanged(aspectRatio: Float)
}
