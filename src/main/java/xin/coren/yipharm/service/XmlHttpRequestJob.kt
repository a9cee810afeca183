/*
 * Serves one XMLHttpRequest forwarded from the WebView and answers it by id through
 * dispatchXhrCallback with onload or onerror. URLs containing /chat/completions go to the holder's
 * aiRouter with the current preferences; any other request is replayed with the holder's OkHttp
 * client. A request string that is not valid JSON ends the job with no callback.
 */
package xin.coren.yipharm.service

import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** Handles a raw XMLHttpRequest from the WebView. */
class XmlHttpRequestJob(
    private val holder: StudyEngineHolder,
    private val reqJsonStr: String,
    private val gmJsInterface: StudyEngineHolder.GmJsInterface,
    private val id: Int
) {
    suspend fun run() {
        val req = runCatching { JSONObject(reqJsonStr) }.getOrNull() ?: return
        val url = req.optString("url", "")
        // Uppercasing lets lowercase input such as post match the GET and HEAD checks below;
        // missing fields default to GET and an empty body.
        val method = req.optString("method", "GET").uppercase()
        val body = req.optString("data", "")

        // Check if it's a chat completion request
        if (url.contains("api.deepseek.com/chat/completions") || url.contains("/chat/completions")) {
            val settings = holder.preferences.current()
            // A newly issued bearer token is persisted through ApiKeyUpdater, and search events
            // are only logged.
            holder.aiRouter.chatCompletionFromOpenAiPayload(
                context = holder.appContext,
                settings = settings,
                openAiRequestJson = body,
                onTokenUpdated = { newBearer ->
                    ApiKeyUpdater(holder)(newBearer)
                },
                onSearchTriggered = { msg ->
                    holder.appendLog(LogLevel.INFO, "错题重试联网搜索", msg)
                },
            ).onSuccess { jsonResp ->
                // Log the AI answer content
                val content = runCatching {
                    // Any parse failure or missing field gives an empty string, so nothing is
                    // logged, yet the full response still reaches the page.
                    JSONObject(jsonResp).optJSONArray("choices")
                        ?.optJSONObject(0)?.optJSONObject("message")
                        ?.optString("content", "") ?: ""
                }.getOrNull().orEmpty()
                if (content.isNotBlank()) {
                    holder.appendLog(LogLevel.INFO, "AI 答题返回", content.take(160))
                }
                gmJsInterface.dispatchXhrCallback(id, "onload", 200, jsonResp)
            }.onFailure { err ->
                val msg = err.message ?: "AI 请求失败"
                holder.appendLog(LogLevel.WARN, "AI 请求异常（将自动重试）", msg)
                // The page receives status 500 with a body such as {"error":"timeout"}.
                val errorJson = JSONObject().put("error", msg).toString()
                gmJsInterface.dispatchXhrCallback(id, "onerror", 500, errorJson)
            }
            return
        }

        // Fallback for other generic XHR requests
        try {
            val headersJson = req.optJSONObject("headers")
            val headers = mutableMapOf<String, String>()
            if (headersJson != null) {
                headersJson.keys().forEach { key ->
                    headers[key] = headersJson.optString(key, "")
                }
            }
            val okRequestBuilder = Request.Builder()
                .url(url)
            // Header names or values that OkHttp rejects, a bad URL or an I/O error all end in the
            // catch below.
            okRequestBuilder.headers(headers.toHeaders())
            if (method != "GET" && method != "HEAD") {
                // The Content-Type lookup is case-sensitive; if the header is absent or
                // unparseable, the body is sent as UTF-8 JSON.
                val mediaType = headers["Content-Type"]?.toMediaTypeOrNull()
                    ?: "application/json; charset=utf-8".toMediaTypeOrNull()
                okRequestBuilder.method(method, body.toRequestBody(mediaType))
            } else {
                okRequestBuilder.method(method, null)
            }
            holder.apiClient.httpClient.newCall(okRequestBuilder.build()).execute().use { response ->
                val respBody = response.body?.string() ?: ""
                // Status codes pass through unchanged, so a 404 arrives as onload with 404.
                gmJsInterface.dispatchXhrCallback(id, "onload", response.code, respBody)
            }
        } catch (e: Throwable) {
            gmJsInterface.dispatchXhrCallback(id, "onerror", 0, e.message ?: "Network error")
        }
    }
}
