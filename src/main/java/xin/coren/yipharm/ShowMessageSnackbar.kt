package xin.coren.yipharm

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/** 先关闭当前提示，再展示简短自动消失的提示。 */
internal suspend fun showMessageSnackbar(
    snackbarHostState: SnackbarHostState,
    msg: String
) {
    // Dismissing first lets the new message replace the visible one instead of waiting behind it.
    snackbarHostState.currentSnackbarData?.dismiss()
    snackbarHostState.showSnackbar(
        message = msg,
        duration = SnackbarDuration.Short
    )
}
