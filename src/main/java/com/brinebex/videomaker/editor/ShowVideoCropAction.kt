/*
 * Opens the crop fragment through launchFragment, passing true where the other show actions pass
 * false.
 */
package com.brinebex.videomaker.editor

class ShowVideoCropAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.launchFragment(activity.videoCropFragment, true)
    }
}
