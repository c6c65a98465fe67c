/*
 * Adapts launchChooser() to a no-argument function that opens the picker bottom sheet.
 */
package com.brinebex.videomaker.videocompress

class LaunchChooserAction(private val activity: VideoCompressActivity) : () -> Unit {
    override fun invoke() {
        activity.launchChooser()
    }
}
