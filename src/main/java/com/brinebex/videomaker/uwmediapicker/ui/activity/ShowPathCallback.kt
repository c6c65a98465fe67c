/*
 * Forwards a path, finish flag and dialog to the UI thread; nothing runs if the fragment has no
 * activity.
 */
package com.brinebex.videomaker.uwmediapicker.ui.activity

import android.app.Dialog
import runnables.ShowSelectedPathRunnable

internal class ShowPathCallback(val fragment: UwMediaPickerDialogFragment, val finish: Boolean, val dialog: Dialog) : (String) -> Unit {
    override fun invoke(path: String) {
        fragment.activity?.runOnUiThread(ShowSelectedPathRunnable(fragment, path, finish, dialog))
    }
}
