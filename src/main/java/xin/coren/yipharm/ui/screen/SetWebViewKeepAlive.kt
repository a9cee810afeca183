package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

internal suspend fun setWebViewKeepAlive(app: YiPharmApp, keepAlive: Boolean) {
    // Changes only keepAwakeOverlay; all other preferences are copied through unchanged.
    app.preferences.update { it.copy(keepAwakeOverlay = keepAlive) }
}
