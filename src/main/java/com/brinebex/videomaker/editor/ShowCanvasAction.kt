/*
 * Opens the activity's canvas fragment through launchFragment with the flag false.
 */
package com.brinebex.videomaker.editor

class ShowCanvasAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.launchFragment(activity.canvasFragment, false)
    }
}
