package com.brinebex.videomaker.uwmediapicker.ui.activity

import com.arthenica.ffmpegkit.Statistics
import dialogs.ConversionProgressDialog
import runnables.ProgressUpdateRunnable

internal class ProgressUpdateCallback(val duration: Long, val fragment: UwMediaPickerDialogFragment, val dialog: ConversionProgressDialog) : (Statistics) -> Unit {
    override fun invoke(statistics: Statistics) {
        // The percentage comes from the elapsed time over the total duration, for example 5000 /
        // 20000 × 100 = 25. Nothing is posted once the fragment has no activity.
        fragment.activity?.runOnUiThread(ProgressUpdateRunnable(dialog, ((statistics.time.toDouble()/duration)*100).toInt(), fragment))
    }
}
