/*
 * Adapts the activity's compress() call to a no-argument function for click handlers.
 */
package com.brinebex.videomaker.videocompress

class CompressAction(private val activity: VideoCompressActivity) : () -> Unit {
    override fun invoke() {
        activity.compress()
    }
}
