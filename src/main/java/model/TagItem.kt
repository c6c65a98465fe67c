package model

/** A text (type 1) or image (type 2) tag shown on the editor's tag line from startTime to endTime. */
data class TagItem(val color: Int, var startTime: Long, var endTime: Long, val type: Int, val content: String)
