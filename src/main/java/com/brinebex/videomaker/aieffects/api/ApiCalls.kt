/*
 * Retrofit interface that fetches effect lists as Effects, either the main set or those of one
 * named category.
 */
package com.brinebex.videomaker.aieffects.api

import com.brinebex.videomaker.aieffects.models.effects.Effects

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiCalls {

    @GET("live-portraits.php")
    suspend fun getMainEffects(): Response<Effects>

    /**
     * The category name travels as a query parameter.
     */
    @GET("category.php?")
    suspend fun getEffects(
        @Query("category") category: String
    ): Response<Effects>

}
