package com.brinebex.videomaker.editor

import android.view.View
import android.widget.Toast

class ExportAdResultHandler(
    private val activity: EditorActivity
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        // A completed ad removes the watermark (and its preview image) before export starts.
        if (result) {
            activity.watermark = false
            activity.binding.clVideo.ivWatermark.setVisibility(View.GONE)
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
