/*
 * Marks onboarding as not completed in preferences, then shows a confirmation message.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

internal suspend fun resetOnboarding(app: YiPharmApp, onShowMessage: (String) -> Unit) {
    app.preferences.update { it.copy(onboardingCompleted = false) }
    onShowMessage("已重置，下次启动将自动弹出指引")
}
