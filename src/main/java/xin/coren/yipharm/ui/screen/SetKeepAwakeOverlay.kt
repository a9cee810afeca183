package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

internal suspend fun setKeepAwakeOverlay(app: YiPharmApp, enabled: Boolean) {
    // Changes only keepAwakeOverlay; all other preferences are copied through unchanged.
    app.preferences.update { it.copy(keepAwakeOverlay = enabled) }
}
