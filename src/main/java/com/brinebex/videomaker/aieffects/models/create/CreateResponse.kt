/*
 * Gson fills code, msg and the nullable data from the matching JSON keys.
 */
package com.brinebex.videomaker.aieffects.models.create

import com.google.gson.annotations.SerializedName

data class CreateResponse(
	@field:SerializedName("code")
	var code: Int,
	@field:SerializedName("msg")
	var msg: String,
	@field:SerializedName("data")
	var data: Data?
)
