/*
 * Clears the cancel flag and calls mergeVideos with the selected quality and the string held in a
 * shared reference, read at invoke time.
 */
package com.brinebex.videomaker.editor

import kotlin.jvm.internal.Ref

class ApplyQualityAction(
    private val activity: EditorActivity,
    private val quality: Ref.ObjectRef<String>
) : () -> Unit {
    override fun invoke() {
        activity.isProcessCanceled = false
        val codecName = quality.element
        activity.mergeVideos(
            activity.selectedQuality,
            codecName,
            false
        )
    }
}
