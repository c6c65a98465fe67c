package com.brinebex.videomaker.uwmediapicker.model

/** One chosen file; isTrim marks a clip the user wants trimmed before it is used. */
data class UwMediaPickerMediaModel(var mediaPath: String, val isVideo: Boolean, var isTrim: Boolean = false)
