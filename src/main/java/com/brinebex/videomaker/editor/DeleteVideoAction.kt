/*
 * Selects the video at the player's current index, or index 0 without a player, then calls
 * removeVideo.
 */
package com.brinebex.videomaker.editor

class DeleteVideoAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.selectedVideo =
            activity.videos[activity.exoPlayer?.currentMediaItemIndex ?: 0]
        activity.removeVideo()
    }
}
