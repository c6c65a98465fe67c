/*
 * Stateless no-argument action that only writes a debug log when a back press is cancelled.
 */
package com.brinebex.videomaker.videocompress

import logging.AppLogger

object CancelBackPressLogAction : () -> Unit {
    override fun invoke() {
        AppLogger.debug("TAG ,onBackPressed: Cancelled")
    }
}
