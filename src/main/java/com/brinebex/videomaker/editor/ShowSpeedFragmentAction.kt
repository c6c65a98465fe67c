/*
 * Opens the activity's speed fragment through launchFragment with the flag false.
 */
package com.brinebex.videomaker.editor

class ShowSpeedFragmentAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.launchFragment(activity.speedFragment, false)
    }
}
