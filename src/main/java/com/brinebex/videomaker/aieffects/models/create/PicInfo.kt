/*
 * Gson serializes the file size, MD5, extension and time under snake_case JSON keys.
 */
package com.brinebex.videomaker.aieffects.models.create

import com.google.gson.annotations.SerializedName

/**
 * Each field has a default, so PicInfo() builds without any arguments.
 */
data class PicInfo(
    @SerializedName("file_size")
    val fileSize: Long = 0,
    @SerializedName("file_md5")
    val fileMd5: String = "1bf1f1e6f112b2fb5836c1c3abcb5411",
    @SerializedName("file_ext")
    val fileExt: String = "mp4",
    @SerializedName("file_time")
    val fileTime: Long = 168L
)
