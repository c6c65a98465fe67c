/*
 * Gson model of one effect entry: media and preview URLs, names, numeric emotion and style codes,
 * id and premium flag.
 */
package com.brinebex.videomaker.aieffects.models.effects

import com.google.gson.annotations.SerializedName

data class Item(
    @SerializedName("url")
    var url: String,
    @SerializedName("preview_image")
    var previewImage: String,
    @SerializedName("name")
    var name: String,
    @SerializedName("title")
    var title: String,
    @SerializedName("emotion")
    var emotion: Int,
    @SerializedName("style")
    var style: Int,
    @SerializedName("id")
    var id: Int,
    @SerializedName("isPremium")
    var isPremium: Boolean,
    var isAd: Boolean = false,
    var viewCount: String = ""
)
