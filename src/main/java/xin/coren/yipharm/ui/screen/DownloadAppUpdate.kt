/*
 * Downloads an update APK while copying its progress into Compose state, then starts installation
 * on success or shows an error on failure.
 */
package xin.coren.yipharm.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import xin.coren.yipharm.network.AppUpdateInfo
import xin.coren.yipharm.network.AppUpdater

internal suspend fun downloadAppUpdate(
    context: Context,
    info: AppUpdateInfo,
    isDownloadingUpdate: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
    downloadedApk: MutableState<File?>,
    showChangelogDialog: MutableState<Boolean>,
    onShowMessage: (String) -> Unit
) {
    // The flag is raised before the suspended download and cleared only after both result handlers
    // have run.
    isDownloadingUpdate.value = true
    val result = AppUpdater.downloadApk(context, info.apkUrl) { progress ->
        downloadProgress.value = progress
    }
    result.onSuccess { file ->
        downloadedApk.value = file
        // The changelog dialog is closed before installation begins, and the file is kept in
        // state.
        showChangelogDialog.value = false
        AppUpdater.installApk(context, file)
    }
    // A fixed message is shown when the failure carries no text.
    result.onFailure { throwable ->
        onShowMessage(throwable.message ?: "下载更新失败")
    }
    isDownloadingUpdate.value = false
}
