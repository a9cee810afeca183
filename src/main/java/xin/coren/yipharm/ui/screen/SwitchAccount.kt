/*
 * Switches to a saved account through the study engine. It shows the returned name and runs the
 * success callback, or shows the failure message; the loading flag is cleared either way.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState

import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.SavedAccount

/**
 * Switches session to a saved account and updates UI state.
 */
suspend fun switchAccountAndNotify(
    app: YiPharmApp,
    acc: SavedAccount,
    onShowMessage: (String) -> Unit,
    onLoginSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
) {
    val r = app.studyEngine.switchAccount(acc)
    if (r.isSuccess) {
        onShowMessage("已切换至：${r.getOrThrow()}")
        onLoginSuccess()
    }
    // Runs only on failure, since a successful result has no exception.
    r.exceptionOrNull()?.let { onShowMessage(it.message ?: "切换账号失败") }
    isLoading.value = false
}
