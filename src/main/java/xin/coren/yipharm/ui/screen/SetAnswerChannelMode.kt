/*
 * Stores the chosen answer channel mode in preferences, copying every other setting unchanged.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AnswerChannelMode

private suspend fun setAnswerChannelMode(app: YiPharmApp, mode: AnswerChannelMode) {
    app.preferences.update { it.copy(answerChannelMode = mode) }
}
