/*
 * Sends the name, ID card and phone to the reset API and reports the result. Success shows the
 * returned text and closes the dialog; failure shows the error message or a fallback.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState

import xin.coren.yipharm.YiPharmApp

/**
 * Requests password reset for one account via backend API.
 */
suspend fun requestPasswordReset(
    app: YiPharmApp,
    nameState: MutableState<String>,
    cardState: MutableState<String>,
    phoneState: MutableState<String>,
    onShowMessage: (String) -> Unit,
    showResetDialog: MutableState<Boolean>,
) {
    val r =
        app.apiClient.resetPassword(
            name = nameState.value,
            idCard = cardState.value,
            phone = phoneState.value,
        )
    r.onSuccess {
        onShowMessage(it)
        // On failure the dialog is left open.
        showResetDialog.value = false
    }
    r.onFailure { onShowMessage(it.message ?: "重置失败") }
}
