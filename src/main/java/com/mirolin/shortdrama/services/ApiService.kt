/*
 * Declares the Retrofit endpoints the app calls and the envelope they return. Each call is a
 * suspend function; Retrofit builds the request from the path and query annotations, and every
 * endpoint except checkVersion sends the lang query. Callers read data and fall back to message
 * when data is null, as UpdateService.checkForUpdate does.
 */
package com.mirolin.shortdrama.services

import com.mirolin.shortdrama.models.SearchResponse
import com.mirolin.shortdrama.models.VersionCheckResponse
import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.models.VideoDetailResponse
import com.mirolin.shortdrama.models.VideoListResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 接口统一返回格式：data 为空时 message 说明原因
 */
data class ApiResponse<T>(
    val data: T? = null,
    val message: String? = null
)

/**
 * 视频 API 接口（Retrofit）
 */
interface ApiService {
    /**
     * categoryId is nullable; Retrofit leaves out a query parameter whose value is null, so null
     * sends no category_id.
     */
    @GET("api/videos")
    suspend fun getHomeVideos(
        @Query("page") page: Int,
        @Query("category_id") categoryId: Int?,
        @Query("lang") language: String
    ): ApiResponse<VideoListResponse>

    @GET("api/videos/{id}")
    suspend fun getVideoDetail(
        @Path("id") id: Int,
        @Query("lang") language: String
    ): ApiResponse<VideoDetailResponse>

    @GET("api/recommended")
    suspend fun getRecommendedVideos(@Query("lang") language: String): ApiResponse<VideoListResponse>

    /**
     * A null afterId likewise omits after_id; this endpoint returns a bare list rather than a
     * VideoListResponse.
     */
    @GET("api/next")
    suspend fun getNextVideos(
        @Query("after_id") afterId: Int?,
        @Query("lang") language: String
    ): ApiResponse<List<Video>>

    @GET("api/search")
    suspend fun searchVideos(
        @Query("keyword") query: String,
        @Query("lang") language: String
    ): ApiResponse<SearchResponse>

    @GET("api/categories")
    suspend fun getCategories(@Query("lang") language: String): ApiResponse<VideoListResponse>

    /**
     * platform defaults to "android", so callers pass only the installed versionCode.
     */
    @GET("api/version/check")
    suspend fun checkVersion(
        @Query("version_code") versionCode: Int,
        @Query("platform") platform: String = "android"
    ): ApiResponse<VersionCheckResponse>
}
