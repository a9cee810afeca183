/*
 * Turns developer mode off in preferences, then shows a confirmation message once saving returns.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

internal suspend fun disableDeveloperMode(app: YiPharmApp, onShowMessage: (String) -> Unit) {
    app.preferences.update { it.copy(developerModeEnabled = false) }
    onShowMessage("已关闭开发者模式")
}
