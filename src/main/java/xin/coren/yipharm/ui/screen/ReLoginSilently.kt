/*
 * Forces a session re-login via the API client and reports success or failure.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

internal suspend fun reLoginSilently(app: YiPharmApp, onShowMessage: (String) -> Unit) {
    val ok = app.apiClient.ensureSessionOrRelogin(force = true)
    onShowMessage(if (ok) "静默重登成功" else "静默重登失败或未保存密码")
}
