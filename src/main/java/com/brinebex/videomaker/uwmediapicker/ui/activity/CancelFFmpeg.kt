/*
 * Lets the picker fragment cancel all running FFmpegKit sessions.
 */
package com.brinebex.videomaker.uwmediapicker.ui.activity

import com.arthenica.ffmpegkit.FFmpegKit

internal fun UwMediaPickerDialogFragment.cancelFFmpeg() {
    FFmpegKit.cancel()
}
