/*
 * Builds Retrofit clients for the processing API with Gson conversion and 30-second connect, read
 * and write timeouts.
 */
package com.brinebex.videomaker.aieffects.api

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object OfficialRetrofitHelper {

    /**
     * Read each time getInstance runs; Retrofit rejects a base URL without a trailing slash.
     */
    var baseUrl = "https://jk.media.io/v1/effects/"

    private const val TIMEOUT_SECONDS = 30L

    /**
     * Each call builds a new OkHttpClient and Retrofit, so callers should keep the result instead
     * of calling this per request.
     */
    fun getInstance(): Retrofit {
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .client(okHttpClient)
            .build()
    }
}
