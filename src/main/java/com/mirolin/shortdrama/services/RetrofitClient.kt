/*
 * Builds one shared ApiService with Gson conversion against a base URL read from a system
 * property.
 */
package com.mirolin.shortdrama.services

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 单例。服务器地址取自系统属性 shortdrama.api.base_url，
 * 未设置时为本机的开发服务器（stubs/）。
 */
object RetrofitClient {
    private const val BASE_URL_PROPERTY = "shortdrama.api.base_url"
    private const val DEFAULT_BASE_URL = "http://localhost:8090/"

    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL

    /**
     * Built on first access, so the property must be set before then; later changes to baseUrl are
     * not seen.
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
