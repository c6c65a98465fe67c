package runnables

import android.app.Dialog
import com.brinebex.videomaker.uwmediapicker.ui.activity.UwMediaPickerDialogFragment

/**
 * After a transcode: the pending clip takes the new path, the progress dialog closes, and when
 * finish is set the picker goes on handing the selection back.
 */
class ShowSelectedPathRunnable(
    private val fragment: UwMediaPickerDialogFragment,
    private val path: String,
    private val finish: Boolean,
    private val dialog: Dialog
) : Runnable {
    override fun run() {
        dialog.dismiss()
        fragment.pendingTranscode?.mediaPath = path
        fragment.pendingTranscode = null
        if (finish && fragment.isAdded) fragment.finishSelection()
    }
}
