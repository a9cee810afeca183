package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

/**
 * copy keeps every other preference field and changes only muteVideo.
 */
internal suspend fun setMuteVideo(
    app: YiPharmApp,
    enabled: Boolean
) {
    app.preferences.update { it.copy(muteVideo = enabled) }
}
