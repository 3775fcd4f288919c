package com.mirolin.shortdrama.models

/**
 * 当前安装的版本信息（取自 PackageManager）
 */
data class CurrentVersionInfo(
    val versionName: String,
    val versionCode: Int
)
