package com.mirolin.shortdrama.models

/**
 * 热门搜索词
 */
data class HotWord(
    val word: String
)
