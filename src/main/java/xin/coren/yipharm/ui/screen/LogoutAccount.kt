/*
 * Signs out by clearing the stored session, the API client's token and the study engine's web
 * session.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

internal suspend fun logoutAccount(
    app: YiPharmApp,
    onShowMessage: (String) -> Unit
) {
    app.preferences.clearSession()
    app.apiClient.setAuthToken("")
    app.studyEngine.clearWebSession()
    onShowMessage("已退出当前账号")
}
