/*
 * Handles the boolean outcome of an ad: true clears the editor's watermark flag and hides its
 * preview image, while false shows a short toast instead.
 */
package com.brinebex.videomaker.editor

import android.view.View
import android.widget.Toast

class AdResultHandler(
    private val activity: EditorActivity
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            activity.watermark = false
            activity.binding.clVideo.ivWatermark.visibility = View.GONE
        } else {
            Toast.makeText(
                activity,
                "Ad was not ready yet!",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
