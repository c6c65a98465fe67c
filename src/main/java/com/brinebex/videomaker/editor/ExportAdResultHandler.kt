package com.brinebex.videomaker.editor

import android.view.View
import android.widget.Toast

class ExportAdResultHandler(
    private val activity: EditorActivity
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        // A completed ad removes the watermark and hides the ad banner before export starts.
        if (result) {
            activity.watermarkEnabled = false
            activity.binding.topLayout.adLayout.setVisibility(View.GONE)
            activity.startExport()
        } else {
            // On failure the watermark stays and export is skipped.
            Toast.makeText(
                activity,
                "Ad was not ready yet!",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
