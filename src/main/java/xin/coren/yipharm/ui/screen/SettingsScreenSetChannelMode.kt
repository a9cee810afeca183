/*
 * Saves the chosen answer channel mode into preferences, leaving every other setting unchanged.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AnswerChannelMode

internal suspend fun settingsScreenSetChannelMode(app: YiPharmApp, mode: AnswerChannelMode) {
    app.preferences.update { it.copy(answerChannelMode = mode) }
}
