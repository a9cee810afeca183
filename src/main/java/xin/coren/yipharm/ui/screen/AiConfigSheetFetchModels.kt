/*
 * Builds a settings copy from the AI config form's current state values and asks the app's AI
 * router for the models it offers. On success it fills the shared model list and status tip. On
 * failure it shows the error message, or a fallback text when there is none.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AiApiFormat
import xin.coren.yipharm.data.AiChannelMode
import xin.coren.yipharm.data.AppSettings

/** 用当前表单配置拉取可用模型并填充列表。 */
internal suspend fun aiConfigSheetFetchModels(
    initial: AppSettings,
    app: YiPharmApp,
    statusTip: MutableState<String>,
    channelMode: MutableState<AiChannelMode>,
    presetId: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    model: MutableState<String>,
    format: MutableState<AiApiFormat>,
    models: MutableState<List<String>>,
) {
    // Set before the suspending fetch, so the tip shows progress while the request runs.
    statusTip.value = "正在拉取模型..."
    // Only the six AI fields are taken from the form; every other setting comes from initial, so
    // edits not yet saved are still used.
    val cfg = initial.copy(
        aiChannelMode = channelMode.value,
        aiPresetId = presetId.value,
        aiBaseUrl = baseUrl.value,
        aiApiKey = apiKey.value,
        aiModel = model.value,
        aiFormat = format.value,
    )
    app.aiRouter.fetchModels(cfg).onSuccess { list ->
        models.value = list
        // Picks a model only when the field is blank; for example, a fetched list [a, b] with an
        // empty field selects a, while a model the user typed is kept.
        if (list.isNotEmpty() && model.value.isBlank()) model.value = list.first()
        statusTip.value = "已获取 ${list.size} 个可用模型"
    }.onFailure { statusTip.value = it.message ?: "拉取失败" }
}
