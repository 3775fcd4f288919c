package com.mirolin.shortdrama.viewmodels

import com.mirolin.shortdrama.models.VersionCheckResponse

/**
 * 更新状态数据类
 */
data class UpdateState(
    val isLoading: Boolean = false,
    val updateInfo: VersionCheckResponse? = null,
    val error: String? = null,
    val shouldShowUpdateDialog: Boolean = false,
    val shouldNavigateToDownload: Boolean = false,
    val lastCheckTime: Long = 0L
)
