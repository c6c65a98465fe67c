/*
 * Forwards a call to the activity's back-press dispatcher as a plain no-argument function.
 */
package com.brinebex.videomaker.videocompress

class BackPressDispatchAction(private val activity: VideoCompressActivity) : () -> Unit {
    override fun invoke() {
        activity.onBackPressedDispatcher.onBackPressed()
    }
}
