/*
 * Carries the task_id that Gson reads from the data object of a CreateResponse.
 */
package com.brinebex.videomaker.aieffects.models.create

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("task_id")
    val taskId: String
)
