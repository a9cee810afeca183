/*
 * Saves all AI channel, search, endpoint and cloud settings held in the caller's state holders
 * into stored preferences in one update, then shows a confirmation and closes the dialog. The
 * values are read at call time, so edits made afterwards are not captured.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AiApiFormat
import xin.coren.yipharm.data.AiChannelMode
import xin.coren.yipharm.data.AiSearchMode

internal suspend fun saveAiConfig(
    app: YiPharmApp,
    onShowMessage: (String) -> Unit,
    onDismiss: () -> Unit,
    channelMode: MutableState<AiChannelMode>,
    searchMode: MutableState<AiSearchMode>,
    cloudBaseUrl: MutableState<String>,
    cloudDeviceToken: MutableState<String>,
    presetId: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    model: MutableState<String>,
    format: MutableState<AiApiFormat>,
) {
    app.preferences.update {
        // copy keeps any settings fields not named here. Every named field is overwritten with the
        // current state value, even when that value is blank.
        it.copy(
            aiFormat = format.value,
            aiChannelMode = channelMode.value,
            aiSearchMode = searchMode.value,
            aiPresetId = presetId.value,
            aiBaseUrl = baseUrl.value,
            aiApiKey = apiKey.value,
            aiModel = model.value,
            cloudBaseUrl = cloudBaseUrl.value,
            cloudDeviceToken = cloudDeviceToken.value,
        )
    }
    onShowMessage("AI 配置已保存")
    // Dismissal happens only after update has returned and the confirmation message has been
    // shown.
    onDismiss()
}
