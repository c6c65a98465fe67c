/*
 * Opens the activity's reorder fragment through launchFragment with the flag false.
 */
package com.brinebex.videomaker.editor

class ShowReorderAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.launchFragment(activity.reorderFragment, false)
    }
}
