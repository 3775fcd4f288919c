/*
 * Keeps update-check state in a private SharedPreferences file and asks the server whether a newer
 * build exists. shouldCheckForUpdate reads the timestamp that checkForUpdate writes, and
 * skipVersion adds to the set that isVersionSkipped reads. One instance is shared through
 * getInstance, built on the application context.
 */
package com.mirolin.shortdrama.services

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.mirolin.shortdrama.models.CurrentVersionInfo
import com.mirolin.shortdrama.models.VersionCheckResponse

/**
 * 更新服务：查询当前版本、向服务器检查更新、记录跳过的版本和上次检查时间
 */
class UpdateService private constructor(private val context: Context) {

    private val apiService: ApiService = RetrofitClient.apiService

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 当前安装的版本（versionName / versionCode）
     */
    fun getCurrentVersionInfo(): CurrentVersionInfo {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // versionCode is narrowed from the long version code with toInt to match the Int the API
        // takes.
        return CurrentVersionInfo(
            versionName = packageInfo.versionName ?: "",
            versionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
        )
    }

    /**
     * 检查更新。每次尝试都记录检查时间，失败的检查在24小时后重试
     */
    suspend fun checkForUpdate(): Result<VersionCheckResponse> {
        return try {
            // Written before the request, so a failed or throwing call still postpones the next
            // check by the full interval.
            prefs.edit().putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis()).apply()
            val response = apiService.checkVersion(getCurrentVersionInfo().versionCode)
            val body = response.data

            if (body != null) {
                Result.success(body)
            } else {
                Result.failure(Exception(response.message ?: "检查更新失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 该版本是否已被跳过
     */
    fun isVersionSkipped(versionCode: Int): Boolean {
        // Codes are stored as strings, so 42 is matched as "42".
        return prefs.getStringSet(KEY_SKIPPED_VERSIONS, emptySet())!!.contains(versionCode.toString())
    }

    /**
     * 跳过该版本（重启后仍然有效）
     */
    fun skipVersion(versionCode: Int) {
        // getStringSet's returned set must not be modified, so a copy is written back.
        val skipped = prefs.getStringSet(KEY_SKIPPED_VERSIONS, emptySet())!! + versionCode.toString()
        prefs.edit().putStringSet(KEY_SKIPPED_VERSIONS, skipped).apply()
    }

    /**
     * 距上次检查是否已满24小时
     */
    fun shouldCheckForUpdate(): Boolean {
        val lastCheck = prefs.getLong(KEY_LAST_CHECK_TIME, 0L)
        // A timestamp that was never written reads as 0, so the first call returns true; the
        // interval is 86,400,000 ms.
        return System.currentTimeMillis() - lastCheck >= CHECK_INTERVAL_MS
    }

    companion object {
        private const val PREFS_NAME = "update_prefs"
        private const val KEY_SKIPPED_VERSIONS = "skipped_versions"
        private const val KEY_LAST_CHECK_TIME = "last_check_time"
        private const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

        @Volatile
        private var instance: UpdateService? = null

        fun getInstance(context: Context): UpdateService {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two instances; applicationContext avoids holding an activity.
                instance ?: UpdateService(context.applicationContext).also { instance = it }
            }
        }
    }
}
