/*
 * Gson-mapped list payload: update lists, categories, optional hot words, totals, the current
 * category id, and optional language and site fields.
 */
package com.mirolin.shortdrama.models

import com.google.gson.annotations.SerializedName

data class VideoListResponse(
    val lastUpdateList: List<Video>? = null,
    val lastOnlineUpdateList: List<Video>,
    val categories: List<Category>,
    val hotWords: List<HotWord>? = null,
    val totalVideo: Int,
    val totalTags: Int? = null,
    val totalOnlineVideo: Int,
    val currentCategoryId: Int,
    // 多语言配置信息
    val lang: String? = null,
    val siteurl: String? = null,
    @SerializedName("static_url")
    val staticUrl: String? = null,
    val defLang: String? = null
)
