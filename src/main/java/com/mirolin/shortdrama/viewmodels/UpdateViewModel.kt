/*
 * Holds the update-check state for the UI in two read-only flows: the installed version, read once
 * at construction, and an UpdateState that checkForUpdate fills from UpdateService. A check sets
 * isLoading, then on success stores the response and decides whether the dialog should show, with
 * forced updates and skipped versions taken into account. skipUpdate, remindLater and
 * confirmUpdate each hide the dialog. skipUpdate also records the version as skipped, and
 * confirmUpdate raises a navigation flag that resetNavigationState clears.
 */
package com.mirolin.shortdrama.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.mirolin.shortdrama.models.CurrentVersionInfo
import com.mirolin.shortdrama.models.VersionCheckResponse
import com.mirolin.shortdrama.services.UpdateService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 更新检查ViewModel
 */
class UpdateViewModel(application: Application) : AndroidViewModel(application) {

    private val updateService = UpdateService.getInstance(application)

    private val _updateState = MutableStateFlow(UpdateState())
    val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()

    private val _currentVersion = MutableStateFlow<CurrentVersionInfo?>(null)
    val currentVersion: StateFlow<CurrentVersionInfo?> = _currentVersion.asStateFlow()

    init {
        loadCurrentVersion()
    }

    private fun loadCurrentVersion() {
        _currentVersion.value = updateService.getCurrentVersionInfo()
    }

    /**
     * 检查更新
     */
    fun checkForUpdate() {
        // Set before the coroutine starts, so observers see loading at once and any earlier error
        // is cleared. A second call during a running check launches another one, and the state is
        // written by whichever finishes last.
        _updateState.value = _updateState.value.copy(isLoading = true, error = null)

        viewModelScope.launch {
            val result = updateService.checkForUpdate()

            // On failure only the error changes. The earlier updateInfo, shouldShowUpdateDialog
            // and lastCheckTime are kept.
            result.fold(
                onSuccess = { versionInfo ->
                    _updateState.value = _updateState.value.copy(
                        isLoading = false,
                        updateInfo = versionInfo,
                        shouldShowUpdateDialog = shouldShowUpdateDialog(versionInfo),
                        lastCheckTime = System.currentTimeMillis()
                    )
                },
                onFailure = { error ->
                    _updateState.value = _updateState.value.copy(
                        isLoading = false,
                        error = error.message ?: "检查更新失败"
                    )
                }
            )
        }
    }

    /**
     * The cases are checked in order: no update gives false, and a forced update gives true even
     * if skipped. Otherwise the result is true unless this latestVersionCode was skipped. For
     * example, hasUpdate true, not forced and code 42 skipped gives false.
     */
    private fun shouldShowUpdateDialog(versionInfo: VersionCheckResponse): Boolean {
        if (!versionInfo.hasUpdate) return false

        // 强制更新不需要检查跳过状态
        if (versionInfo.isForceUpdate) return true

        // 非强制更新，检查是否跳过
        return !updateService.isVersionSkipped(versionInfo.latestVersionCode)
    }

    /**
     * 跳过更新
     */
    fun skipUpdate() {
        // Before any successful check, updateInfo is null, so nothing is recorded as skipped, but
        // the dialog is still hidden.
        _updateState.value.updateInfo?.let { info ->
            updateService.skipVersion(info.latestVersionCode)
        }
        _updateState.value = _updateState.value.copy(shouldShowUpdateDialog = false)
    }

    /**
     * 稍后提醒
     */
    fun remindLater() {
        // Nothing is persisted here, so the next check can show the dialog again for the same
        // version.
        _updateState.value = _updateState.value.copy(shouldShowUpdateDialog = false)
    }

    /**
     * 确认更新
     */
    fun confirmUpdate() {
        // shouldNavigateToDownload stays true until resetNavigationState is called. The observer
        // must reset it after navigating, or it acts on it again.
        _updateState.value = _updateState.value.copy(shouldShowUpdateDialog = false, shouldNavigateToDownload = true)
    }

    /**
     * 重置导航状态
     */
    fun resetNavigationState() {
        _updateState.value = _updateState.value.copy(shouldNavigateToDownload = false)
    }

    /**
     * 是否应该自动检查更新
     */
    fun shouldCheckForUpdate(): Boolean {
        // This only asks UpdateService whether a check is due. It does not start one, so the
        // caller must still call checkForUpdate.
        return updateService.shouldCheckForUpdate()
    }
}
