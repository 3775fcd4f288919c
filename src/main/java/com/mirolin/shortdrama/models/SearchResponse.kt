/*
 * Carries one search reply: four video lists and the keyword are non-null, while the site,
 * language and count fields are nullable, and JSON static_url maps to staticUrl.
 */
package com.mirolin.shortdrama.models

import com.google.gson.annotations.SerializedName

data class SearchResponse(
    val resultList: List<Video>, // 本地搜索结果
    val onLineResultList: List<Video>, // 在线搜索结果
    val randomList: List<Video>, // 随机推荐
    val onLineRandomList: List<Video>, // 在线随机推荐
    val keyword: String, // 搜索关键词
    // 设置为可选字段
    val lang: String? = null,
    val siteurl: String? = null,
    @SerializedName("static_url")
    val staticUrl: String? = null,
    val defLang: String? = null,
    val totalOnlineVideo: Int? = null
)
