/*
 * Runs an OpenAI-style chat request on the IO dispatcher, either through the cloud gateway or
 * directly against the configured endpoint, and returns the reply text as a Result. The
 * channel-mode setting picks the route. Search references are added only for exam retry-correction
 * prompts, and only when search mode is not OFF.
 */
package xin.coren.yipharm.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import xin.coren.yipharm.data.AiApiFormat
import xin.coren.yipharm.data.AiChannelMode
import xin.coren.yipharm.data.AiSearchMode
import xin.coren.yipharm.data.AppSettings

internal suspend fun AiRouter.chatCompletionFromOpenAiPayloadImpl(
    openAiRequestJson: String,
    settings: AppSettings,
    context: Context,
    onTokenUpdated: (suspend (String) -> Unit)?,
    onSearchTriggered: ((String) -> Unit)?,
): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject(openAiRequestJson)
        // The check runs on the raw JSON string, not on the parsed body.
        val isRetryCorrection = isExamRetryCorrectionPrompt(openAiRequestJson)
        val searchActive = isRetryCorrection && settings.aiSearchMode != AiSearchMode.OFF

        if (settings.aiChannelMode == AiChannelMode.CLOUD) {
            // Only this path receives onTokenUpdated, and the cloud call uses the unmodified body.
            executeCloudGateway(context, settings, body, searchActive, onTokenUpdated, onSearchTriggered)
        } else {
            val config = resolveByokConfig(settings)
            if (config.baseUrl.isBlank()) throw IllegalStateException("未配置 AI 接口地址")
            if (config.apiKey.isBlank()) throw IllegalStateException("未配置 AI API Key")

            if (searchActive) {
                // This edits the last message in place before model and stream are set. The
                // callback text is the mode label followed directly by the reference count.
                val refCount = appendSearchRefsToLastMessage(body, settings.aiSearchMode, config)
                onSearchTriggered?.invoke("${settings.aiSearchMode.label}$refCount")
            }

            // These overwrite any model or stream value in the incoming payload, so direct calls
            // never stream.
            body.put("model", config.model)
            body.put("stream", false)

            if (config.format == AiApiFormat.ANTHROPIC) {
                executeAnthropic(config, body)
            } else {
                executeOpenAi(config, body)
            }
        }
    }
}
