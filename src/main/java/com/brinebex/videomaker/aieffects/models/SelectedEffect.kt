/*
 * Mutable record of one picked effect; the download path and URL start out empty.
 */
package com.brinebex.videomaker.aieffects.models

data class SelectedEffect(
    var position: Int,
    var category: String,
    var name: String,
    var isPremium: Boolean,
    var downloadPath: String = "",
    var downloadUrl: String = ""
)
