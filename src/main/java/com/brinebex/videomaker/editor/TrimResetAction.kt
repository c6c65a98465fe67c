/*
 * Leaves trim and cut modes for the general editor mode, then rebuilds the trim and cut timeline.
 */
package com.brinebex.videomaker.editor

class TrimResetAction(private val activity: EditorActivity) : (()->Unit) { override fun invoke() {
    activity.isCutMode = false
    activity.isCutOrTrim = false
    activity.isTrimMode = false
    activity.isEditorMode = true
    activity.initTrimCutTimeline()
}}
