package com.brinebex.videomaker.editor

import runnables.ImportResultRunnable

class ImportPathCallback(
    private val activity: EditorActivity,
    private val isReplace: Boolean
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, path: String) {
        // The result and isReplace are handed to the UI thread through runOnUiThread.
        activity.runOnUiThread(ImportResultRunnable(success, isReplace, activity, path))
    }
}
