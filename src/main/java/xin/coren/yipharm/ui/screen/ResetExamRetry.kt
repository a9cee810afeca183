/*
 * Restores the exam retry limit to 3, hides the retry sheet and confirms the reset to the user.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState
import xin.coren.yipharm.YiPharmApp

internal suspend fun resetExamRetry(
    app: YiPharmApp,
    onShowMessage: (String) -> Unit,
    showRetrySheet: MutableState<Boolean>
) {
    app.preferences.update { current -> current.copy(examMaxRetries = 3) }
    showRetrySheet.value = false
    onShowMessage("已恢复默认：3 次")
}
