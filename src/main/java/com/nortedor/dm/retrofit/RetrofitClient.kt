package com.nortedor.dm.retrofit

import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val baseUrl = "https://backend.signage.example/api/"
    private const val baseTVUrl = "http://127.0.0.1/"

    val retrofitClient: Retrofit
        get() {
            val gson = GsonBuilder().setLenient().create()

            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        }

    fun getDownloadClient(baseURL :String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseURL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val retrofitClientToHandleTV: Retrofit
        get() {
            val gson = GsonBuilder().setLenient().create()

            return Retrofit.Builder()
                .baseUrl(baseTVUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        }
}
