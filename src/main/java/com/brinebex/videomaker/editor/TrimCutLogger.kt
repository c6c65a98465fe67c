/*
 * Logs the nullable trim-or-cut open state; a null value prints as null.
 */
package com.brinebex.videomaker.editor

import logging.AppLogger

object TrimCutLogger : (Boolean?) -> Unit {
    override fun invoke(isOpened: Boolean?) {
        AppLogger.log("TAG isTrimOrCutOpened: $isOpened")
    }
}
