// Stand-in for the cloud gateway behind the `cloudBaseUrl` setting (the maker's server, which can't be had):
// POST /v1/cloud/apply, POST /v1/cloud/bind, GET /v1/cloud/status, POST /v1/cloud/answer (AiRouter),
// POST /v1/feedback, GET /v1/feedback/list (FeedbackClient), GET /v1/app/latest and GET /v1/app/apk
// (network.AppUpdater: the fields of AppUpdateInfo at the top level, and the APK bytes given to publish()).
// The answer endpoint is an LLM service: it answers each question from that question's own options.
package xin.coren.yipharm.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the gateway endpoints from a local HTTP server on a free port, and every request runs
 * under this object's lock. All state is kept in memory. A device must first call bind, which
 * returns a device token. The status and answer endpoints then accept only that token, sent in the
 * x-device-token header, for the same puid. The latest version and feedback replies are set from
 * outside through publish() and reply(), and the APK endpoint gives 404 until publish() has been
 * called.
 */
class CloudGatewayStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private class Usage(var prompt: Int = 0, var completion: Int = 0, var search: Int = 0, var requests: Int = 0)

    private val applyCount = HashMap<String, Int>()            // "puid|day" -> applications
    private val applyStatus = HashMap<String, String>()         // puid -> latest application status
    private val tokens = HashMap<String, String>()              // token -> puid
    private val usage = HashMap<String, Usage>()                // puid -> usage this month
    val feedback = LinkedHashMap<Long, JSONObject>()             // id -> stored feedback (payload + fields)
    private var nextFeedbackId = 1L
    private var latest: JSONObject? = null
    private var apk = ByteArray(0)

    /** Makes [versionCode] the latest version, served with [apk] as its download. */
    @Synchronized
    fun publish(versionCode: Int, versionName: String, changelog: String, forceUpdate: Boolean, apk: ByteArray) {
        this.apk = apk
        latest = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("apkUrl", "$baseUrl/v1/app/apk").put("changelog", changelog).put("forceUpdate", forceUpdate)
    }

    /** The author's reply to feedback [id], given at [at] (epoch ms). */
    @Synchronized
    fun reply(id: Long, text: String, at: Long = System.currentTimeMillis()) {
        feedback.getValue(id).put("admin_reply", text).put("replied_at", at).put("status", "REPLIED")
    }

    init {
        server.createContext("/") { ex ->
            val (code, body) = runCatching { synchronized(this) { route(ex) } }
                .getOrElse { 500 to JSONObject().put("ok", false).put("message", it.toString()) }
            val bytes = if (body is ByteArray) body else body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun fail(code: Int, message: String) = code to JSONObject().put("ok", false).put("message", message)

    private fun ok() = JSONObject().put("ok", true)

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val req = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else JSONObject()
        val token = ex.requestHeaders.getFirst("x-device-token").orEmpty()
        val day = SimpleDateFormat("yyyy-MM-dd").format(Date())
        return when (ex.requestMethod + " " + ex.requestURI.path) {
            "POST /v1/cloud/apply" -> {
                val puid = req.optString("puid")
                val used = applyCount.getOrDefault("$puid|$day", 0)
                if (puid.isBlank()) return fail(400, "缺少学员账号")
                if (used >= DAILY_APPLY_LIMIT) return fail(429, "今日申请次数已用完")
                applyCount["$puid|$day"] = used + 1
                applyStatus[puid] = "PENDING"
                200 to ok().put("remainingToday", DAILY_APPLY_LIMIT - used - 1)
            }
            "POST /v1/cloud/bind" -> {
                val puid = req.optString("puid")
                if (puid.isBlank() || req.optString("deviceId").isBlank()) return fail(400, "缺少账号或设备标识")
                val old = req.optString("deviceToken")
                val newToken = if (tokens[old] == puid) old else UUID.randomUUID().toString().also { tokens[it] = puid }
                200 to account(puid).put("deviceToken", newToken)
            }
            "GET /v1/cloud/status" -> {
                val puid = query["puid"].orEmpty()
                if (tokens[token] != puid) return fail(401, "本机未绑定或凭证无效")
                200 to account(puid).put("authState", "BOUND")
                    .put("latestApplicationStatus", applyStatus[puid] ?: "NONE")
                    .put("todayApplyCount", applyCount.getOrDefault("$puid|$day", 0))
            }
            "POST /v1/cloud/answer" -> {
                val puid = tokens[token] ?: return fail(401, "本机未绑定或凭证无效")
                if (puid != req.optString("puid")) return fail(403, "凭证与账号不符")
                val questions = req.optJSONArray("questions") ?: JSONArray()
                val answers = JSONArray()
                val u = usage.getOrPut(puid) { Usage() }
                for (i in 0 until questions.length()) {
                    val q = questions.getJSONObject(i)
                    val opts = q.optJSONArray("options") ?: JSONArray()
                    val letters = (0 until opts.length()).map { opts.getString(it).substringBefore('.').trim() }
                    // Unlike the LLM service behind the real endpoint, this code does not work out
                    // any answer. A question typed multiple gets the letters of all its options
                    // joined, any other question gets its first option's letter, and a question
                    // with no options gets an empty answer. For options "A. x" and "B. y" that
                    // gives "AB" or "A".
                    val answer = if (q.optString("type") == "multiple") letters.joinToString("") else letters.firstOrNull().orEmpty()
                    answers.put(JSONObject().put("index", q.optInt("index", i + 1)).put("answer", answer))
                    u.prompt += q.optString("stem").length + opts.toString().length
                    u.completion += answer.length
                    if (req.optBoolean("isWebSearchEnabled")) u.search++
                }
                u.requests++
                200 to ok().put("answers", answers).put("monthlyUsage", usageJson(puid))
            }
            "POST /v1/feedback" -> {
                if (req.optString("deviceId").isBlank()) return fail(400, "缺少设备标识")
                val item = req.put("id", nextFeedbackId++).put("status", "OPEN").put("admin_reply", "")
                    .put("replied_at", 0L).put("created_at", System.currentTimeMillis())
                feedback[item.getLong("id")] = item
                200 to ok().put("item", item)
            }
            "GET /v1/feedback/list" -> {
                val mine = feedback.values.filter { it.optString("deviceId") == query["deviceId"] }.reversed()
                200 to ok().put("items", JSONArray(mine)).put("latestRepliedAt", mine.maxOfOrNull { it.optLong("replied_at") } ?: 0L)
            }
            "GET /v1/app/latest" -> 200 to (latest?.let { JSONObject(it.toString()).put("ok", true) } ?: ok().put("versionCode", 0))
            "GET /v1/app/apk" -> if (latest == null) fail(404, "没有可下载的版本") else 200 to apk
            else -> fail(404, "未知接口")
        }
    }

    private fun account(puid: String) = ok().put("billingMode", "POSTPAID").put("creditLimitLi", CREDIT_LIMIT_LI)
        .put("monthlyUsage", usageJson(puid))
        .put("settings", JSONObject().put("deepseekModel", "deepseek-chat").put("inputPriceLi", INPUT_PRICE_LI)
            .put("outputPriceLi", OUTPUT_PRICE_LI).put("searchPricePerCallLi", SEARCH_PRICE_LI)
            .put("isPeakNow", true).put("offpeakDiscountPercent", 50))

    private fun usageJson(puid: String): JSONObject {
        val u = usage[puid] ?: Usage()
        // Prices are per million tokens, in li (1/1000 yuan).
        val cost = (u.prompt * INPUT_PRICE_LI + u.completion * OUTPUT_PRICE_LI) / 1_000_000 + u.search * SEARCH_PRICE_LI
        return JSONObject().put("promptTokens", u.prompt).put("completionTokens", u.completion)
            .put("totalTokens", u.prompt + u.completion).put("searchCount", u.search).put("costLi", cost)
            .put("billingMonth", SimpleDateFormat("yyyy-MM").format(Date())).put("requestCount", u.requests)
    }

    companion object {
        const val DAILY_APPLY_LIMIT = 3
        const val CREDIT_LIMIT_LI = 50_000L
        const val INPUT_PRICE_LI = 1000L
        const val OUTPUT_PRICE_LI = 4000L
        const val SEARCH_PRICE_LI = 3L
    }
}
