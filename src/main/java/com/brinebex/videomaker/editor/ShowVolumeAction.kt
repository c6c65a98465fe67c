/*
 * Opens the activity's volume fragment through launchFragment with the flag false.
 */
package com.brinebex.videomaker.editor

class ShowVolumeAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.launchFragment(activity.volumeFragment, false)
    }
}
