/*
 * Shows the loading dialog, then after a two-second delay on the main looper applies the rotation
 * update and dismisses the dialog.
 */
package com.brinebex.videomaker.editor

import android.os.Handler
import android.os.Looper

class RotateDelayAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.loadingDialog.startLoadingDialog()
        Handler(Looper.getMainLooper()).postDelayed({
            onRotateDelayed(activity)
        }, 2000)
    }

    private fun onRotateDelayed(
        activity: EditorActivity
    ) {
        activity.updateRotate()
        activity.loadingDialog.dismissDialog()
    }
}
