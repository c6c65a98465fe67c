package model

/**
 * One clip on the editor's timeline: the part [startAtMs, endAtMs) of the source file, played at
 * [speed]. Its length on the timeline is the source part's length divided by the speed.
 */
data class VideoClip(
    val id: String,
    val path: String,
    var originalFilePath: String,
    var originalDurationMs: Long,
    var startAtMs: Long,
    var endAtMs: Long,
    val width: Int,
    val height: Int,
    var cutStartAtMs: Long = 0L,
    var cutEndAtMs: Long = 0L,
    var speed: Float = 1f,
    var volume: Float = 1f,
    var rotation: Float = 0f,
    val hasAudio: Boolean = true,
    var isPortrait: Boolean = false,
    var isTrimmed: Boolean = false,
    var scaleFactor: Float = 1f
) {
    val durationMs: Long
        get() = ((endAtMs - startAtMs) / speed).toLong()
}
