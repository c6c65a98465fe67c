/*
 * Sets the activity's hasSplit flag before calling doSmoothSplit.
 */
package com.brinebex.videomaker.editor

class EnableSmoothSplitAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.hasSplit = true
        activity.doSmoothSplit()
    }
}
