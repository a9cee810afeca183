/*
 * Checks whether the AI config now entered in the form can answer, by sending a short prompt
 * through the app's AI router with a settings copy built from the form states. The result is
 * reported only through statusTip.
 */
package xin.coren.yipharm.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AiApiFormat
import xin.coren.yipharm.data.AiChannelMode
import xin.coren.yipharm.data.AppSettings

/** 测试当前表单配置的连通性（不写入偏好）。 */
internal suspend fun aiConfigSheetTestConnection(
    initial: AppSettings,
    app: YiPharmApp,
    context: Context,
    statusTip: MutableState<String>,
    channelMode: MutableState<AiChannelMode>,
    presetId: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    model: MutableState<String>,
    format: MutableState<AiApiFormat>,
) {
    statusTip.value = "正在测试连通性..."
    val cfg = initial.copy(
        aiChannelMode = channelMode.value,
        aiPresetId = presetId.value,
        aiBaseUrl = baseUrl.value,
        aiApiKey = apiKey.value,
        aiModel = model.value,
        aiFormat = format.value,
    )
    // An empty system prompt and a trivial user prompt keep the test request minimal.
    app.aiRouter.askSimple(context, cfg, systemPrompt = "", userPrompt = "回复 OK").onSuccess {
        // Only the first 24 characters of the reply are shown, so a long answer cannot flood the
        // tip.
        statusTip.value = "连接成功: ${it.take(24)}"
    }.onFailure { statusTip.value = it.message ?: "测试失败" }
}
