package gallery

/** A video row of the in-app media picker; size is the byte count as MediaStore gives it. */
data class VideoMediaItem(val durationMs: Long, val path: String, val size: String?, var isSelected: Boolean)
