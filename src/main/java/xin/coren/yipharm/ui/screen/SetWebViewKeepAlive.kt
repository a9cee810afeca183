package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

private suspend fun setWebViewKeepAlive(app: YiPharmApp, keepAlive: Boolean) {
    // Changes only webViewKeepAlive; all other preferences are copied through unchanged.
    app.preferences.update { it.copy(webViewKeepAlive = keepAlive) }
}
