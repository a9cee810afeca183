/*
 * Stores the auto-submit exam toggle, keeping all other preference fields unchanged.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

internal suspend fun settingsScreenSetAutoSubmitExam(app: YiPharmApp, v: Boolean) {
    app.preferences.update { it.copy(autoSubmitExam = v) }
}
