/*
 * Gson model of one category group: a total count, a type string and a nullable list of Item
 * entries.
 */
package com.brinebex.videomaker.aieffects.models.effects

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("total")
    var total: Int,
    @SerializedName("type")
    var type: String,
    @SerializedName("list")
    var list: List<Item>?
)
