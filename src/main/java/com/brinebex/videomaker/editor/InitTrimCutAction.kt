/*
 * Switches the editor into trim mode for the current video, setting flags and recording the index
 * before the timeline and durations are built.
 */
package com.brinebex.videomaker.editor

class InitTrimCutAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.isTrimMode = true
        activity.isCutOrTrim = true
        activity.isEditorMode = false

        activity.useExternalCache = true
        activity.cutOrTrimVideoIndex = activity.currentVideoIndex

        activity.initTrimCutTimeline()
        activity.setupDurations()
    }
}
