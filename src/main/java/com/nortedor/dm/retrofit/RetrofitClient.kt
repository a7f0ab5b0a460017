package com.nortedor.dm.retrofit

import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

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

    fun getDownloadClient(baseURL :String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseURL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun getRetrofitClientToHandleTV(): Retrofit {
            val gson = GsonBuilder().setLenient().create()

            return Retrofit.Builder()
                .baseUrl(baseTVUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        }
}
