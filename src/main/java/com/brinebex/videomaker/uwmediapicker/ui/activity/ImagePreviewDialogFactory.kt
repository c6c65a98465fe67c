/*
 * Supplies a new ImagePreviewDialog on each call, so no dialog instance is shared between uses.
 */
package com.brinebex.videomaker.uwmediapicker.ui.activity

import com.brinebex.videomaker.uwmediapicker.ui.dialog.ImagePreviewDialog

internal object ImagePreviewDialogFactory : () -> ImagePreviewDialog {
    override fun invoke(): ImagePreviewDialog {
        val dialog = ImagePreviewDialog()
        return dialog
    }
}
