package com.brinebex.videomaker.uwmediapicker.ui.activity

/**
 * A shared, stateless singleton that fills a string-callback slot when the value is not needed.
 */
internal object IgnoreStringCallback : (String) -> Unit {
    // The received string is not used.
    override fun invoke(path: String) {
    }
}
