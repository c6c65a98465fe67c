/*
 * Reacts to an ad-readiness result: when ready it hides the activity's remove-watermark button,
 * otherwise it shows a short toast.
 */
package com.brinebex.videomaker.videocompress

import android.view.View
import android.widget.Toast

class AdReadyCallback(private val activity: VideoCompressActivity) : (Boolean) -> Unit {
    override fun invoke(adReady: Boolean) {
        if (adReady) {
            activity.binding.clVideo.btnRemoveWatermark.visibility = View.GONE
        } else {
            Toast.makeText(activity, "Ad was not ready yet!", Toast.LENGTH_SHORT).show()
        }
    }
}
