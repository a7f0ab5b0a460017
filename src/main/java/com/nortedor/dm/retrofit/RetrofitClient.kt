package com.nortedor.dm.retrofit

import com.google.gson.GsonBuilder
import okhttp3.HttpUrl
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds a new Retrofit instance on every call: one for the backend baseUrl, one for a download
 * base URL given by the caller, and one aimed at a TV's local web API. The URLs are mutable vars,
 * so a change affects only clients built afterwards.
 */
object RetrofitClient {
    var baseUrl = "https://backend.signage.example/api/"
    var baseTVUrl = "http://127.0.0.1/"

    fun getRetrofitClient(): Retrofit {
        val gson = GsonBuilder().setLenient().create()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    /**
     * Uses plain Gson rather than lenient Gson, so malformed JSON fails here where the other
     * clients could accept it.
     */
    fun getDownloadClient(baseURL :String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseURL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /** With an ip, the TV's web API is reached at that host, on baseTVUrl's scheme and port. */
    fun getRetrofitClientToHandleTV(ip: String? = null): Retrofit {
        val gson = GsonBuilder().setLenient().create()
        // HttpUrl.get throws IllegalArgumentException on a malformed baseTVUrl, and host()
        // likewise rejects an invalid ip string.
        val url = HttpUrl.get(baseTVUrl)

        return Retrofit.Builder()
            .baseUrl(if (ip.isNullOrEmpty()) url else url.newBuilder().host(ip).build())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }
}
