package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

internal suspend fun enableDeveloperMode(app: YiPharmApp) {
    // Only developerModeEnabled changes, and it ends true however often this runs.
    app.preferences.update { it.copy(developerModeEnabled = true) }
}
