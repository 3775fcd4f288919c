/*
 * Gson-mapped video detail payload: one video, a random video list, optional language and site
 * fields, and an online video count.
 */
package com.mirolin.shortdrama.models

import com.google.gson.annotations.SerializedName

data class VideoDetailResponse(
    val video: Video,
    val randomList: List<Video>,
    // 多语言配置信息
    val lang: String? = null,
    val siteurl: String? = null,
    @SerializedName("static_url")
    val staticUrl: String? = null,
    val defLang: String? = null,
    // 统计信息
    val totalOnlineVideo: Int? = null
)
