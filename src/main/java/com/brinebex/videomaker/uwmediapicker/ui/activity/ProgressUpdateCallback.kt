package com.brinebex.videomaker.uwmediapicker.ui.activity

import com.arthenica.ffmpegkit.Statistics
import dialogs.ConversionProgressDialog
import runnables.ProgressUpdateRunnable

internal class ProgressUpdateCallback(val duration: Long, val fragment: UwMediaPickerDialogFragment, val dialog: ConversionProgressDialog) : (Statistics) -> Unit {
    override fun invoke(statistics: Statistics) {
        // The percentage comes from the elapsed time over the total duration, for example 5000 /
        // 20000 × 100 = 25, and an unknown (zero) duration gives 0. Nothing is posted once the
        // fragment has no activity.
        val percent = if (duration > 0) ((statistics.time.toDouble()/duration)*100).toInt() else 0
        fragment.activity?.runOnUiThread(ProgressUpdateRunnable(dialog, percent, fragment))
    }
}
