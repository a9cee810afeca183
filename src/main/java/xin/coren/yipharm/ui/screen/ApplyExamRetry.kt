/*
 * Saves the chosen exam retry limit into preferences, closes the retry sheet, then tells the user
 * the new count.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState
import xin.coren.yipharm.YiPharmApp

internal suspend fun applyExamRetry(
    app: YiPharmApp,
    onShowMessage: (String) -> Unit,
    count: Int,
    showRetrySheet: MutableState<Boolean>
) {
    app.preferences.update { current -> current.copy(examMaxRetries = count) }
    showRetrySheet.value = false
    onShowMessage("已设置考试最大重试 $count 次")
}
