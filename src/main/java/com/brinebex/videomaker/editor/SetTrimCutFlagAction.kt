/*
 * Puts the editor into cut mode for the current video, setting flags and the index before building
 * the trim-cut timeline and durations.
 */
package com.brinebex.videomaker.editor

class SetTrimCutFlagAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.isCutMode = true
        activity.isCutOrTrim = true
        activity.isEditorMode = false
        activity.useExternalCache = true

        activity.cutOrTrimVideoIndex = activity.currentVideoIndex
        activity.initTrimCutTimeline()
        activity.setupDurations()
    }
}
