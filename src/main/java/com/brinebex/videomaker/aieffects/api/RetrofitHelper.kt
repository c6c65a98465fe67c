/*
 * Builds Retrofit clients for the effects catalog API, with the same Gson converter and 30-second
 * timeouts as OfficialRetrofitHelper but its own base URL.
 */
package com.brinebex.videomaker.aieffects.api

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {

    /**
     * Mutable, and read only when getInstance runs, so changing it affects only clients built
     * afterwards; it must keep its trailing slash.
     */
    var baseUrl = "https://effects-api.example/aieffects/"

    // Set the timeout value
    private const val TIMEOUT_SECONDS = 30L

    /**
     * Returns a fresh OkHttpClient and Retrofit on every call, with nothing cached between calls.
     */
    fun getInstance(): Retrofit {
        // Create the OkHttpClient with the desired timeout settings
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .client(okHttpClient) // Set the OkHttpClient
            .build()
    }
}
