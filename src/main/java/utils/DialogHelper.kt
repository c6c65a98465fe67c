package utils

import android.app.Activity
import android.app.AlertDialog

object DialogHelper {
    /** The exit dialog: [onExit] runs on Exit; Cancel only closes it. */
    fun show(activity: Activity, cancelable: Boolean, onExit: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Exit")
            .setMessage("Do you want to leave this screen?")
            .setCancelable(cancelable)
            .setPositiveButton("Exit") { d, _ -> d.dismiss(); onExit() }
            .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
            .show()
    }
}
