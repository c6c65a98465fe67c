/*
 * Retrofit interface for the processing API: one call submits an effect job, the other fetches a
 * job's result by its id.
 */
package com.brinebex.videomaker.aieffects.api

import com.brinebex.videomaker.aieffects.models.create.CreateResponse
import com.brinebex.videomaker.aieffects.models.create.PostCreateBody
import com.brinebex.videomaker.aieffects.models.result.ProcessResult

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface OfficialApi {
    @POST("create")
    suspend fun applyEffect(@Body postCreateBody: PostCreateBody): Response<CreateResponse>

    /**
     * The default _t is evaluated on every call, so each poll for the same id uses a different
     * URL.
     */
    @GET("result/{id}")
    suspend fun getResult(@Path("id") id: String, @Query("_t") millis: Long = System.currentTimeMillis()): Response<ProcessResult>
}
