package runnables

import com.brinebex.videomaker.uwmediapicker.ui.activity.UwMediaPickerDialogFragment
import dialogs.ConversionProgressDialog

/** Shows the transcode percentage while the picker is still on screen. */
class ProgressUpdateRunnable(
    private val dialog: ConversionProgressDialog,
    private val percent: Int,
    private val fragment: UwMediaPickerDialogFragment
) : Runnable {
    override fun run() {
        if (fragment.isAdded) dialog.setProgress(percent.coerceIn(0, 100))
    }
}
