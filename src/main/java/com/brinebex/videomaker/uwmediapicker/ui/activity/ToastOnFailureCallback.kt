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
            // The fragment's context is read when the result arrives, not when the callback is
            // built.
            Toast.makeText(fragment.context, fragment.context?.getString(R.string.error_processing_video_file), Toast.LENGTH_SHORT).show()
        }
    }
}
