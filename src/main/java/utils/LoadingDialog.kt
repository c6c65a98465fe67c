/*
 * Shows and hides a single spinner dialog for one activity. Both calls hop to the UI thread, so
 * they can be made from worker threads, and the dialog field is only read or written there.
 */
package utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/** A spinner over the screen while work runs; it cannot be cancelled by the user. */
class LoadingDialog(private val activity: Activity) {
    private var dialog: Dialog? = null

    fun startLoadingDialog() = activity.runOnUiThread {
        // Skips when the activity is closing or a spinner is already up, so repeated starts never
        // stack dialogs.
        if (activity.isFinishing || dialog?.isShowing == true) return@runOnUiThread
        dialog = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCancelable(false)
            show()
        }
    }

    fun dismissDialog() = activity.runOnUiThread {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
