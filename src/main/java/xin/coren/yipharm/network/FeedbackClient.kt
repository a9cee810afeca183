/*
 * Talks to a cloud feedback gateway: it builds a masked diagnostics report, posts user feedback
 * and fetches this device's feedback history. Both network calls run on the IO dispatcher, share
 * one OkHttp client and return a Result instead of throwing. The gateway base URL is validated
 * first, and requests are tied to a stable device ID from the app's AI router. Responses must
 * parse as JSON with "ok" true, and their items are mapped by a single parser.
 */
package xin.coren.yipharm.network

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AppSettings
import xin.coren.yipharm.data.QuestionBankManager

object FeedbackClient {
    /**
     * One client is shared by both requests, so connections can be reused. It waits up to 15
     * seconds to connect and 25 seconds for each read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // Keeps only the first and last four characters of an ID number of at least 10 characters.
    private fun maskIdCard(raw: String): String {
        val v = raw.trim()
        return if (v.length >= 10) {
            // An 18-character ID becomes its first 4 characters, 8 asterisks and its last 4,
            // giving 16 characters.
            v.take(4) + "********" + v.takeLast(4)
        } else v
    }

    fun buildSanitizedDiagnostics(context: Context, app: YiPharmApp, settings: AppSettings): String {
        // Before Android 13 (TIRAMISU), posting notifications needs no runtime permission, so it
        // is reported as granted.
        val notificationsGranted = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else true
        val overlayGranted = Settings.canDrawOverlays(context)
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val batteryIgnored = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        val questionItems = QuestionBankManager.loadItems(app.gmStorage)
        // Only items with status "confirmed" and a non-blank answer count as practicable, so the
        // two totals in the report can differ.
        val confirmedCount = questionItems.count { it.status == "confirmed" && it.answer.isNotBlank() }
        val runtime = app.studyEngine.state.value
        // Only the first 30 entries of the engine's log list are included, which keeps the report
        // bounded.
        val recentLogs = app.studyEngine.logs.value.take(30)
        // The report shows just the first 8 characters of the device ID, while the submitted
        // payload carries the full ID.
        val deviceId = app.aiRouter.getStableDeviceId(context).take(8)

        return buildString {
            appendLine("=== 易药师脱敏诊断信息 ===")
            appendLine("应用版本: v0.1.0 (3)")
            appendLine("设备机型: ${android.os.Build.BRAND} ${android.os.Build.MODEL} / Android ${android.os.Build.VERSION.RELEASE}")
            appendLine("设备标识: ${deviceId}")
            // The name falls back to a not-logged-in label, and the masked ID falls back to "-"
            // when blank.
            appendLine("学员账号: ${settings.userName.ifBlank { "未登录" }} (${maskIdCard(settings.idCard).ifBlank { "-" }})")
            appendLine("当前年度: ${settings.selectedYear.ifBlank { "未选择" }}")
            appendLine("答题通道: ${settings.answerChannelMode.label}")
            appendLine("AI 通道: ${settings.aiChannelMode.label} / 搜索: ${settings.aiSearchMode.label}")
            appendLine("权限状态: 通知=${notificationsGranted}, 悬浮=${overlayGranted}, 电池白名单=${batteryIgnored}")
            appendLine("题库统计: 总计 ${questionItems.size} 题 / 可刷 ${confirmedCount} 题")
            appendLine("引擎状态: 全能=${runtime.allInOneEnabled}, 阶段=${runtime.allInOnePhase.ifBlank { "-" }}, 专项=${runtime.activeSingleTask.ifBlank { "-" }}")
            if (recentLogs.isNotEmpty()) {
                appendLine("--- 最近日志 (${recentLogs.size} 条) ---")
                recentLogs.forEach { log ->
                    appendLine("[${log.timestamp}][${log.level}] ${log.title}: ${log.detail}")
                }
            }
        }.trim()
    }

    suspend fun submitFeedback(
        context: Context,
        app: YiPharmApp,
        settings: AppSettings,
        content: String,
        includeDiagnostics: Boolean,
    ): Result<FeedbackItem> = withContext(Dispatchers.IO) {
        // Any thrown exception, including the error() calls below and network failures, becomes
        // Result.failure for the caller.
        runCatching {
            val base = settings.cloudBaseUrl.trim().trimEnd('/')
            // The check is a prefix test, so both http and https bases pass and anything else
            // fails before a request is made.
            if (!base.startsWith("http")) error("云端网关地址无效")
            val deviceId = app.aiRouter.getStableDeviceId(context)
            // The diagnostics field is still sent when the user opts out, as an empty string.
            val diagnostics = if (includeDiagnostics) buildSanitizedDiagnostics(context, app, settings) else ""

            val payload = JSONObject().apply {
                put("deviceId", deviceId)
                put("accountMasked", maskIdCard(settings.idCard))
                put("userName", settings.userName)
                put("appVersion", "v0.1.0 (3)")
                put("deviceModel", "${android.os.Build.BRAND} ${android.os.Build.MODEL}".trim())
                put("content", content.trim())
                put("diagnostics", diagnostics)
            }

            val request = Request.Builder()
                .url("$base/v1/feedback")
                .post(payload.toString().toRequestBody(jsonMedia))
                .build()

            // use closes the response after the body has been read once as a string.
            client.newCall(request).execute().use { resp ->
                val body = resp.body.string()
                val json = runCatching { JSONObject(body) }.getOrNull()
                // A non-2xx status, a body that is not JSON, or a missing or false "ok" all fail.
                // After this check, json is known to be non-null.
                if (!resp.isSuccessful || json == null || !json.optBoolean("ok", false)) {
                    val msg = json?.optString("message", "") ?: ""
                    // The server's message is preferred; otherwise the HTTP code is shown, for
                    // example a message ending in "(500)".
                    error(msg.ifBlank { "提交失败 (${resp.code})" })
                }
                // If the response has no "item" object, an empty object is parsed, giving an item
                // with id 0 and status "OPEN".
                json.optJSONObject("item")?.let(::parseItem) ?: JSONObject().let(::parseItem)
            }
        }
    }

    suspend fun fetchFeedbackList(
        context: Context,
        app: YiPharmApp,
        baseUrl: String,
    ): Result<Pair<List<FeedbackItem>, Long>> = withContext(Dispatchers.IO) {
        runCatching {
            val base = baseUrl.trim().trimEnd('/')
            if (!base.startsWith("http")) error("云端网关地址无效")
            val deviceId = app.aiRouter.getStableDeviceId(context)
            // The device ID is URL-encoded so it is a valid query parameter value.
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val url = "$base/v1/feedback/list?deviceId=$encodedDeviceId"
            val request = Request.Builder().get().url(url).build()
            client.newCall(request).execute().use { resp ->
                val body = resp.body.string()
                val json = runCatching { JSONObject(body) }.getOrNull()
                if (!resp.isSuccessful || json == null || !json.optBoolean("ok", false)) {
                    val msg = json?.optString("message", "") ?: ""
                    error(msg.ifBlank { "获取反馈失败 (${resp.code})" })
                }
                val itemsJson = json.optJSONArray("items") ?: JSONArray()
                val items = mutableListOf<FeedbackItem>()
                for (i in 0 until itemsJson.length()) {
                    // Array entries that are not JSON objects are skipped rather than failing the
                    // whole list.
                    itemsJson.optJSONObject(i)?.let { items.add(parseItem(it)) }
                }
                // latestRepliedAt defaults to 0 when absent and is returned alongside the items.
                val latestRepliedAt = json.optLong("latestRepliedAt", 0L)
                items to latestRepliedAt
            }
        }
    }

    /**
     * Maps the gateway's snake_case keys to FeedbackItem. Missing fields become 0, empty strings
     * or status "OPEN", so parsing never throws on absent keys.
     */
    private fun parseItem(o: JSONObject): FeedbackItem = FeedbackItem(
        id = o.optLong("id", 0L),
        content = o.optString("content", ""),
        diagnostics = o.optString("diagnostics", ""),
        status = o.optString("status", "OPEN"),
        adminReply = o.optString("admin_reply", ""),
        repliedAt = o.optLong("replied_at", 0L),
        createdAt = o.optLong("created_at", 0L),
    )
}
