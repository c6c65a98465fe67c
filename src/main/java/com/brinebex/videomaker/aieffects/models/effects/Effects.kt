/*
 * Top-level Gson model of the effects response: a status code and message, a category count, and a
 * nullable list of Data groups.
 */
package com.brinebex.videomaker.aieffects.models.effects

import com.google.gson.annotations.SerializedName

data class Effects(
    @SerializedName("code")
    var code: Int,
    @SerializedName("msg")
    var msg: String,
    @SerializedName("total_categories")
    var totalCategories: Int,
    @SerializedName("data")
    var `data`: List<Data>?
)
