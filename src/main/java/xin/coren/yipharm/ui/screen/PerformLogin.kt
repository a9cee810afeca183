/*
 * Logs in with the trimmed ID card and the password, clearing the web session first. On success it
 * stores the token and credentials in preferences, saves the account if asked, and reloads study
 * years and the platform session before calling onLoginSuccess. On failure it shows the server
 * message.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AppSettings
import xin.coren.yipharm.data.SavedAccount

/**
 * Executes login request and updates session/cache/preferences.
 */
suspend fun performLogin(
    app: YiPharmApp,
    onShowMessage: (String) -> Unit,
    onLoginSuccess: () -> Unit,
    idCardState: MutableState<String>,
    settingsState: State<AppSettings?>,
    passwordState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    rememberPwdState: MutableState<Boolean>,
) {
    val trimmed = idCardState.value.trim()
    val prev = settingsState.value
    // True only when a stored, non-blank ID card differs from the trimmed input. For example, a
    // stored "A" and a typed " B " give true, while a first login with no stored card gives false.
    val idCardChanged =
        prev != null &&
            prev.idCard.isNotBlank() &&
            prev.idCard != trimmed
    // Waits for the web session to be cleared before the login request is sent.
    app.studyEngine.clearWebSessionAndWait()
    val r = app.apiClient.login(trimmed, passwordState.value)
    // The loading flag is reset before branching, so it ends false on both success and failure.
    isLoadingState.value = false
    if (r.success) {
        // Falls back to the trimmed ID card when the server returns a blank name.
        val displayName = r.workName.ifBlank { trimmed }
        // A changed ID card empties the selected year and the cached year list, so the previous
        // account's values are not carried over.
        app.preferences.update {
                it.copy(
                    idCard = trimmed,
                    password = passwordState.value,
                    rememberPassword = rememberPwdState.value,
                    userName = displayName,
                    lastLoginTime = r.lastLoginTime,
                    authToken = r.token,
                    selectedYear = if (idCardChanged) "" else it.selectedYear,
                    cachedYearsCsv = if (idCardChanged) "" else it.cachedYearsCsv,
                )
            }
        if (rememberPwdState.value) {
            val carryYear =
                if (idCardChanged) {
                    ""
                } else {
                    settingsState.value?.selectedYear ?: ""
                }
            app.preferences.upsertSavedAccount(
                SavedAccount(
                    idCard = trimmed,
                    password = passwordState.value,
                    userName = displayName,
                    selectedYear = carryYear,
                ),
            )
        }
        app.studyEngine.refreshStudyYears()
        app.studyEngine.syncSessionAndPreloadPlatform()
        onShowMessage("登录成功：$displayName")
        onLoginSuccess()
    } else {
        onShowMessage(r.message)
    }
}
