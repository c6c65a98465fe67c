/*
 * Guards video deletion: with exactly one video it refuses with a toast, otherwise it asks for
 * confirmation before DeleteVideoAction runs.
 */
package com.brinebex.videomaker.editor

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class ConfirmDeleteAction(
    private val activity: EditorActivity
) : () -> Unit {
    override fun invoke() {
        if (activity.videos.size == 1) {
            Toast.makeText(activity, "Last Video Cannot be deleted!", Toast.LENGTH_SHORT).show()
        } else {
            val onConfirm = DeleteVideoAction(activity)
            val onCancel = EmptyCancelAction
            AlertDialog.Builder(activity)
                .setTitle("Delete Confirmation")
                .setMessage("Are you sure you want to delete the video from Editor?")
                .setPositiveButton("Ok") { _, _ -> onConfirm() }
                .setNegativeButton("Cancel") { _, _ -> onCancel() }
                .setCancelable(false)
                .show()
        }
    }
}
