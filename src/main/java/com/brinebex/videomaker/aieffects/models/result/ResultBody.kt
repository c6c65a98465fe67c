/*
 * Gson-mapped body carrying a single serialized "id" string.
 */
package com.brinebex.videomaker.aieffects.models.result

import com.google.gson.annotations.SerializedName

data class ResultBody(
    @SerializedName("id")
    var id: String,
)
