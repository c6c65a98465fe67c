/*
 * Sets hasSplit to true first, then calls doSmoothSplit on the activity.
 */
package com.brinebex.videomaker.editor

class SmoothSplitAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.hasSplit = true
        activity.doSmoothSplit()
    }
}
