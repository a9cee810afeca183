/*
 * Marks onboarding complete in stored preferences, then runs the caller's finish callback.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

internal suspend fun finishOnboarding(app: YiPharmApp, onFinish: () -> Unit) {
    app.preferences.update { it.copy(onboardingCompleted = true) }
    onFinish()
}
