/*
 * Gson-mapped result payload: status, file link and path, plus spend and waitTime, which default
 * to zero.
 */
package com.brinebex.videomaker.aieffects.models.result

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("status")
    var status: Int,
    @SerializedName("file_link")
    var fileLink: String,
    @SerializedName("file_path")
    var filePath: String,
    @SerializedName("spend")
    var spend: Int = 0,
    @SerializedName("wait_time")
    var waitTime: Int = 0
)
