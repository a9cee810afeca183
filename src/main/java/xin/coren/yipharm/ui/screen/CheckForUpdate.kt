/*
 * Raises isCheckingUpdate for the duration of AppUpdater.checkUpdate(3), then opens the changelog
 * dialog for a found update or shows a message otherwise.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState
import xin.coren.yipharm.network.AppUpdateInfo
import xin.coren.yipharm.network.AppUpdater

internal suspend fun checkForUpdate(
    isCheckingUpdate: MutableState<Boolean>,
    onShowMessage: (String) -> Unit,
    updateInfo: MutableState<AppUpdateInfo?>,
    showChangelogDialog: MutableState<Boolean>
) {
    isCheckingUpdate.value = true
    AppUpdater.checkUpdate(3)
        .onSuccess {
            // Assigned even when null, so update info left from an earlier check is cleared.
            updateInfo.value = it
            if (it == null) {
                onShowMessage("当前已是最新版本")
            } else {
                showChangelogDialog.value = true
            }
        }.onFailure {
            onShowMessage(it.message ?: "检查更新失败")
        }
    isCheckingUpdate.value = false
}
