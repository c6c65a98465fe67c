/*
 * Function object that forwards each invocation to the activity's launchChooser.
 */
package com.brinebex.videomaker.editor

class LaunchChooserAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.launchChooser()
    }
}
