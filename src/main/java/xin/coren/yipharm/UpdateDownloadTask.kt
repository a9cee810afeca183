package xin.coren.yipharm

import androidx.compose.runtime.MutableState
import java.io.File
import xin.coren.yipharm.network.AppUpdateInfo
import xin.coren.yipharm.network.AppUpdater

/** 下载更新并触发安装。 */
internal suspend fun updateDownloadTask(
    activity: MainActivity,
    info: AppUpdateInfo,
    updateDownloading: MutableState<Boolean>,
    updateError: MutableState<String?>,
    updateProgress: MutableState<Float>,
    updateDownloadedApk: MutableState<File?>
) {
    updateDownloading.value = true
    // Clears the last attempt's error so it does not show during a retry.
    updateError.value = null
    val outcome = AppUpdater.downloadApk(activity, info.apkUrl) { progress ->
        updateProgress.value = progress
    }
    outcome.onSuccess { file ->
        updateDownloadedApk.value = file
        AppUpdater.installApk(activity, file)
    }.onFailure { error ->
        updateError.value = error.message ?: "下载失败，请重试"
    }
    // Reached after either outcome, so a failed download can be retried.
    updateDownloading.value = false
}
