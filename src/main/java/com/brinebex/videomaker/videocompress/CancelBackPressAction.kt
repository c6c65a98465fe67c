/*
 * Stateless no-argument action that only writes a debug log for a cancelled back press.
 */
package com.brinebex.videomaker.videocompress

import logging.AppLogger

object CancelBackPressAction : () -> Unit {
    override fun invoke() {
        AppLogger.debug("TAG onBackPressed: Cancelled")
    }
}
