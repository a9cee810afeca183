/*
 * Downloads the update APK while reporting progress, stores and installs the file on success or
 * reports an error message on failure, all through caller-supplied state callbacks.
 */
package xin.coren.yipharm

import java.io.File
import xin.coren.yipharm.network.AppUpdateInfo
import xin.coren.yipharm.network.AppUpdater

/** 下载更新并触发安装。 */
internal suspend fun downloadUpdate(
    activity: MainActivity,
    info: AppUpdateInfo,
    updateDownloadedApk: (File?) -> Unit,
    updateError: (String?) -> Unit,
    updateProgress: (Float) -> Unit,
    updateDownloading: (Boolean) -> Unit
) {
    updateDownloading(true)
    updateError(null)
    val outcome = AppUpdater.downloadApk(activity, info.apkUrl) { progress ->
        updateProgress(progress)
    }
    outcome.onSuccess { file ->
        updateDownloadedApk(file)
        AppUpdater.installApk(activity, file)
    }.onFailure { error ->
        updateError(error.message ?: "下载失败，请重试")
    }
    // Reached after either outcome of the result, so the downloading flag resets even when the
    // download fails.
    updateDownloading(false)
}
