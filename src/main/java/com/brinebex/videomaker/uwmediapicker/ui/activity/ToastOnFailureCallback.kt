package com.brinebex.videomaker.uwmediapicker.ui.activity

import android.widget.Toast
import com.brinebex.videomaker.R

/**
 * This receives the transcoded output path, not the input. The caller's callback runs only on
 * success, and failure only shows a toast.
 */
internal class ToastOnFailureCallback(val callback: (String) -> Unit, val path: String, val fragment: UwMediaPickerDialogFragment) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            callback.invoke(path)
        } else {
            // The fragment's activity is read when the result arrives, not when the callback is
            // built, and shows the toast on its UI thread: this runs on the conversion thread.
            fragment.activity?.let { activity ->
                activity.runOnUiThread {
                    Toast.makeText(activity, activity.getString(R.string.error_processing_video_file), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
