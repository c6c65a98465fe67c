/*
 * Gson-mapped response envelope holding a code, a message and a nullable Data payload.
 */
package com.brinebex.videomaker.aieffects.models.result

import com.google.gson.annotations.SerializedName

data class ProcessResult(
    @SerializedName("code")
    var code: Int,
    @SerializedName("msg")
    var msg: String,
    @SerializedName("data")
    var data: Data?
)
