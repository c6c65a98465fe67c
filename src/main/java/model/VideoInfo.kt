package model

/** A video file's frame size (as displayed), its size in MB and its orientation. */
data class VideoInfo(val width: Int, val height: Int, val size: Long, val isPortrait: Boolean)
