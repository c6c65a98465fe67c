/*
 * Logs a cancellation message when invoked and changes no editor state.
 */
package com.brinebex.videomaker.editor

import logging.AppLogger

object BackPressedCancelAction : () -> Unit {
    override fun invoke() {
        AppLogger.log("TAG onBackPressed: Cancelled")
    }
}
