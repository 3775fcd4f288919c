/*
 * Carries a version-check reply whose snake_case JSON keys map through Gson @SerializedName onto
 * camelCase properties, with each version given as both a string and an integer code.
 */
package com.mirolin.shortdrama.models

import com.google.gson.annotations.SerializedName

/**
 * Only fileSize and apkUrl are nullable with null defaults; every other field is declared non-null
 * and has no default.
 */
data class VersionCheckResponse(
    @SerializedName("has_update")
    val hasUpdate: Boolean,
    @SerializedName("is_force_update")
    val isForceUpdate: Boolean,
    @SerializedName("latest_version")
    val latestVersion: String,
    @SerializedName("latest_version_code")
    val latestVersionCode: Int,
    @SerializedName("min_supported_version")
    val minSupportedVersion: String,
    @SerializedName("min_supported_version_code")
    val minSupportedVersionCode: Int,
    @SerializedName("update_title")
    val updateTitle: String,
    @SerializedName("update_description")
    val updateDescription: String,
    @SerializedName("download_url")
    val downloadUrl: String,
    @SerializedName("release_date")
    val releaseDate: String,
    @SerializedName("file_size")
    val fileSize: Long? = null,
    @SerializedName("apk_url")
    val apkUrl: String? = null
)
