/*
 * Holds one video category parsed by Gson, with optional Traditional Chinese and English titles
 * picked by language code.
 */
package com.mirolin.shortdrama.models

import com.google.gson.annotations.SerializedName

/**
 * 视频分类
 */
data class Category(
    val id: Int,
    val title: String,
    @SerializedName("title_zh_TW")
    val titleZhTW: String? = null,     // 繁体中文名称
    @SerializedName("title_en")
    val titleEn: String? = null        // 英文名称
) {
    /**
     * 根据语言获取名称，规则同 Video.getDisplayTitle
     */
    fun getDisplayTitle(language: String = "zh"): String {
        // Example: "en" with titleEn null falls back to title; any code other than "en" or "zh_TW"
        // yields title.
        return when (language) {
            "en" -> titleEn ?: title
            "zh_TW" -> titleZhTW ?: title
            else -> title
        }
    }
}
