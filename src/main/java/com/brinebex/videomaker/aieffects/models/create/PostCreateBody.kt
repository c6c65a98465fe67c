/*
 * Gson maps the file link, name, nested PicInfo and effects string to snake_case keys; all four
 * must be given.
 */
package com.brinebex.videomaker.aieffects.models.create

import com.google.gson.annotations.SerializedName

data class PostCreateBody(
    @SerializedName("file_link")
    val fileLink: String,
    @SerializedName("file_name")
    val fileName: String,
    @SerializedName("pic_info")
    val picInfo: PicInfo,
    @SerializedName("effects")
    val effects: String,
)
