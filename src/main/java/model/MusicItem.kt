package model

/** One track in the music list. */
data class MusicItem(val title: String, val path: String, val durationMs: Long)
