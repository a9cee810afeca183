/*
 * Routes AI chat requests either to a cloud answer gateway or to a user-configured OpenAI-style or
 * Anthropic-style endpoint, and hands back each successful reply as an OpenAI-style
 * chat.completion JSON string. The public suspend entry points switch to Dispatchers.IO and
 * delegate to matching Impl functions of the class, while the internal helpers here build
 * requests, run OkHttp calls synchronously and translate the responses. Optional web search
 * results come from a short-timeout client and are appended to prompt text before sending. On the
 * cloud path, numbered exam questions are parsed out of the user text, sent as structured items,
 * and the returned answers are mapped back to the original question numbers as option letters.
 * Helpers signal failure by throwing from error(), and fetchModels catches these into a Result
 * with runCatching.
 */
package xin.coren.yipharm.network

import android.content.Context
import android.provider.Settings
import androidx.core.text.HtmlCompat
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import xin.coren.yipharm.data.AiApiFormat
import xin.coren.yipharm.data.AiPreset
import xin.coren.yipharm.data.AiSearchMode
import xin.coren.yipharm.data.AppSettings

class AiRouter {
    /**
     * Shared by the model and gateway calls; the 120-second read timeout gives a slow completion
     * time to finish before the call fails, and it is internal so other members of the module can
     * reuse it with jsonMedia.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Search calls use their own short timeouts (6 s connect, 10 s read) to limit how long a
     * search step can delay the chat request; any timeout there becomes an empty reference list
     * rather than a failed answer.
     */
    private val searchClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Group 1 is the inner HTML of each h3 whose class contains res-title, and the lazy match
     * stops at its first closing tag; group 2 takes up to 900 following characters as raw snippet
     * text.
     */
    private val soResultRegex = Regex("""<h3[^>]*class="[^"]*res-title[^"]*"[^>]*>([\s\S]*?)</h3>([\s\S]{0,900})""", RegexOption.IGNORE_CASE)
    /**
     * Whole script and style blocks, contents included, are removed before tags are stripped, so
     * their code text never ends up in a snippet.
     */
    private val scriptStyleRegex = Regex("""<(?:script|style)[^>]*>[\s\S]*?</(?:script|style)>""", RegexOption.IGNORE_CASE)
    private val htmlStripRegex = Regex("<[^>]+>")
    private val spaceCollapseRegex = Regex("\\s+")

    /**
     * Hashes ANDROID_ID joined with the package name using SHA-256, so the same app on the same
     * device yields the same 64-character lowercase hex id on every call; a null ANDROID_ID still
     * produces a hash of the colon and package name.
     */
    fun getStableDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val raw = "$androidId:${context.packageName}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // With a Byte argument, %02x prints the unsigned value, so a byte of -1 becomes "ff" and
        // each of the 32 bytes adds exactly two digits.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Divides by 1000 and keeps three decimals, with Locale.US forcing a dot separator; for
     * example 12345 becomes "12.345" and 5 becomes "0.005".
     */
    fun formatYuanFromLi(costLi: Long): String = String.format(Locale.US, "%.3f", costLi / 1000.0)

    /**
     * Every field falls back to 0, or to an empty billing month, when it is missing, and a null
     * object gives the default summary.
     */
    internal fun parseUsageSummary(obj: JSONObject?): CloudUsageSummary {
        if (obj == null) return CloudUsageSummary()
        return CloudUsageSummary(
            promptTokens = obj.optInt("promptTokens"),
            completionTokens = obj.optInt("completionTokens"),
            totalTokens = obj.optInt("totalTokens"),
            searchCount = obj.optInt("searchCount"),
            costLi = obj.optLong("costLi"),
            billingMonth = obj.optString("billingMonth", ""),
            requestCount = obj.optInt("requestCount")
        )
    }

    /**
     * Missing or non-positive token prices fall back to 2000 and 8000, and the search price allows
     * zero but replaces a negative value with 5. The discount is clamped to 10..100, so 0 becomes
     * 10 and 150 becomes 100, and a blank model name becomes deepseek-chat.
     */
    internal fun parsePricingInfo(obj: JSONObject?): CloudPricingInfo {
        if (obj == null) return CloudPricingInfo()
        return CloudPricingInfo(
            deepseekModel = obj.optString("deepseekModel", "deepseek-chat").ifBlank { "deepseek-chat" },
            inputPriceLi = obj.optLong("inputPriceLi", 2000L).takeIf { it > 0 } ?: 2000L,
            outputPriceLi = obj.optLong("outputPriceLi", 8000L).takeIf { it > 0 } ?: 8000L,
            searchPricePerCallLi = obj.optLong("searchPricePerCallLi", 5L).takeIf { it >= 0 } ?: 5L,
            isPeakNow = obj.optBoolean("isPeakNow", true),
            offpeakDiscountPercent = obj.optInt("offpeakDiscountPercent", 50).coerceIn(10, 100)
        )
    }

    /**
     * Like the other two cloud wrappers below, this runs its Impl on the IO dispatcher so the
     * blocking HTTP work stays off the caller's thread; the argument order passed to the Impl
     * differs from the wrapper's own parameter order.
     */
    suspend fun fetchCloudStatus(
        context: Context,
        cloudBaseUrl: String,
        accountId: String,
        deviceToken: String
    ): Result<CloudStatusInfo> = withContext(Dispatchers.IO) {
        fetchCloudStatusImpl(accountId, cloudBaseUrl, context, deviceToken)
    }

    suspend fun submitCloudApplication(
        context: Context,
        cloudBaseUrl: String,
        accountId: String,
        name: String
    ): Result<String> = withContext(Dispatchers.IO) {
        submitCloudApplicationImpl(accountId, cloudBaseUrl, name, context)
    }

    /**
     * executeCloudGateway calls this with an empty existingToken and reads only the second element
     * of the pair, the device token.
     */
    suspend fun bindCloudDevice(
        context: Context,
        cloudBaseUrl: String,
        accountId: String,
        existingToken: String
    ): Result<Pair<CloudStatusInfo, String>> = withContext(Dispatchers.IO) {
        bindCloudDeviceImpl(accountId, cloudBaseUrl, context, existingToken)
    }

    /**
     * Non-blank user settings win over the preset for both base URL and model, and a model that is
     * blank in both falls back to deepseek-chat. The API key is trimmed, and the format comes from
     * the settings, not from the preset.
     */
    fun resolveByokConfig(settings: AppSettings): AiResolvedConfig {
        val preset = AiPreset.fromId(settings.aiPresetId)
        val baseUrl = settings.aiBaseUrl.ifBlank { preset.baseUrl }
        val model = settings.aiModel.ifBlank { preset.defaultModel.ifBlank { "deepseek-chat" } }
        return AiResolvedConfig(
            baseUrl = normalizeBaseUrl(baseUrl),
            apiKey = settings.aiApiKey.trim(),
            model = model,
            format = settings.aiFormat
        )
    }

    /**
     * Trailing slashes are removed first, then at most one known endpoint suffix, matched
     * case-sensitively, so callers can append their own paths; for example
     * "x/v1/chat/completions/" becomes "x/v1", and "x/v1/messages" becomes "x".
     */
    private fun normalizeBaseUrl(raw: String): String {
        val value = raw.trim().trimEnd('/')
        return when {
            value.endsWith("/chat/completions", ignoreCase = false) -> value.removeSuffix("/chat/completions")
            value.endsWith("/v1/messages", ignoreCase = false) -> value.removeSuffix("/v1/messages")
            else -> value
        }
    }

    /** 判断请求是否为考试错题重试/纠错提示。 */
    internal fun isExamRetryCorrectionPrompt(openAiRequestJson: String): Boolean {
        val markers = listOf(
            "", "", "",
            "", "", "", "",
            "", "", ""
        )
        return markers.any { openAiRequestJson.contains(it) }
    }

    /**
     * Collapses runs of whitespace into single spaces and caps the query at 80 characters.
     */
    private fun cleanSearchQuery(raw: String): String =
        raw.replace(spaceCollapseRegex, " ").trim().take(80)

    /**
     * Every remaining tag is replaced by a space before fromHtml runs, so fromHtml mainly decodes
     * entities; whitespace is then collapsed again.
     */
    private fun cleanHtmlSnippet(raw: String): String =
        HtmlCompat.fromHtml(
            raw.replace(scriptStyleRegex, " ").replace(htmlStripRegex, " "),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        ).toString().replace(spaceCollapseRegex, " ").trim()

    /**
     * Returns up to three "- title…body" lines scraped from a search results page fetched with a
     * mobile browser User-Agent. A blank cleaned query returns at once without any request, and a
     * non-2xx status, network error or parse exception all yield an empty list through
     * runCatching.
     */
    private fun searchLocalWeb(query: String): List<String> {
        val cleanQuery = cleanSearchQuery(query)
        if (cleanQuery.isBlank()) return emptyList()
        return runCatching {
            val encoded = URLEncoder.encode(cleanQuery, "UTF-8")
            val req = Request.Builder()
                .get()
                .url("" + encoded)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/131.0.0.0 Mobile Safari/537.36")
                .build()
            searchClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching emptyList()
                val html = resp.body.string()
                val refs = mutableListOf<String>()
                for (m in soResultRegex.findAll(html)) {
                    val title = cleanHtmlSnippet(m.groupValues[1])
                    // The body is cut to 160 characters only after cleaning, so markup does not
                    // use up the limit.
                    val body = cleanHtmlSnippet(m.groupValues[2]).take(160)
                    // A hit counts if either the title or the body has text, so a title-only
                    // result is kept.
                    if (title.isNotBlank() || body.isNotBlank()) {
                        refs += "- " + title + "" + body
                    }
                    // The check follows the add, so the loop ends with exactly three refs when the
                    // page has at least three usable hits.
                    if (refs.size >= 3) break
                }
                refs
            }
        }.getOrDefault(emptyList())
    }

    /**
     * POSTs the cleaned query to the configured base URL's /tools/search with a bearer key, asking
     * for four results without full content. It returns nothing without a request when the query
     * or key is blank. Each result prefers summary over snippet, trimmed and cut to 200
     * characters, and all results the server returns are kept.
     */
    private fun searchDeepSeekOfficial(baseUrl: String, apiKey: String, query: String): List<String> {
        val cleanQuery = cleanSearchQuery(query)
        if (cleanQuery.isBlank() || apiKey.isBlank()) return emptyList()
        return runCatching {
            // DeepSeek 官方搜索接口；失败时返回空列表。
            val payload = JSONObject().apply {
                put("query", cleanQuery)
                put("count", 4)
                put("need_content", false)
            }
            val req = Request.Builder()
                .url("${baseUrl.trimEnd(*charArrayOf())}/tools/search")
                .header("Authorization", "Bearer ${apiKey.trim()}")
                .post(payload.toString().toRequestBody(jsonMedia))
                .build()
            searchClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching emptyList()
                val root = JSONObject(resp.body.string())
                // A success body without a results array yields no refs, while a body that is not
                // JSON throws and is turned into an empty list by the outer runCatching.
                val arr = root.optJSONArray("results") ?: return@runCatching emptyList()
                val refs = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val title = item.optString("title", "").trim()
                    val snippet = item.optString("summary", item.optString("snippet", "")).trim().take(200)
                    if (title.isNotBlank() || snippet.isNotBlank()) refs += "- " + title + "" + snippet
                }
                refs
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Main chat entry point: it takes an OpenAI-style request body as a string. onTokenUpdated
     * receives a newly issued device token so it can be stored, and onSearchTriggered receives a
     * status line when search is used.
     */
    suspend fun chatCompletionFromOpenAiPayload(
        context: Context,
        settings: AppSettings,
        openAiRequestJson: String,
        onTokenUpdated: (suspend (String) -> Unit)? = null,
        onSearchTriggered: ((String) -> Unit)? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        chatCompletionFromOpenAiPayloadImpl(openAiRequestJson, settings, context, onTokenUpdated, onSearchTriggered)
    }

    /**
     * Mutates reqJson in place and returns how many refs were appended to the last message,
     * whatever its role. It returns 0 when there are no messages, the last entry is not an object,
     * or its content is blank. The query is the first line longer than six characters after
     * trimming, else the first 80 characters; for "Q?\nWhich drug lowers…" the two-character first
     * line is skipped. Official search runs first only in DEEPSEEK_OFFICIAL mode with a key, and
     * falls back to local search when it returns nothing.
     */
    internal fun appendSearchRefsToLastMessage(
        reqJson: JSONObject,
        searchMode: AiSearchMode,
        cfg: AiResolvedConfig
    ): Int {
        val messages = reqJson.optJSONArray("messages") ?: return 0
        if (messages.length() == 0) return 0
        val last = messages.optJSONObject(messages.length() - 1) ?: return 0
        val content = last.optString("content", "")
        if (content.isBlank()) return 0
        val query = content.lines().firstOrNull { it.trim().length > 6 } ?: content.take(80)
        val refs = if (searchMode == AiSearchMode.DEEPSEEK_OFFICIAL && cfg.apiKey.isNotBlank()) {
            val official = searchDeepSeekOfficial(cfg.baseUrl, cfg.apiKey, query)
            if (official.isNotEmpty()) official else searchLocalWeb(query)
        } else {
            searchLocalWeb(query)
        }
        if (refs.isNotEmpty()) {
            // Content is rewritten only when refs were found, so a search with no hits leaves the
            // message unchanged.
            last.put("content", content + "" + refs.joinToString("\n"))
        }
        return refs.size
    }

    /** 从用户题干解析出的题目（原题号、题型、题干、选项）。 */
    private data class ParsedCloudQuestion(
        val origNumber: Int,
        val type: String,
        val stem: String,
        val options: List<Pair<String, String>>
    )

    /**
     * Splits the user text into numbered blocks. A trimmed line made of digits, one of the listed
     * separators and the rest starts a new block, and the following lines belong to it until the
     * next such line; lines before the first number are dropped. Inside a block, lines led by one
     * letter and a separator become options with the letter uppercased, and the rest join into the
     * stem. For example "1. 单选 …", "A. x", "b) y" gives number 1, type single, options A:x and
     * B:y.
     */
    private fun parseStructuredQuestions(userPrompt: String): List<ParsedCloudQuestion> {
        val qStart = Regex("^(\\d+)\\s*[、.．:：)）]\\s*([\\s\\S]*)$")
        val optLine = Regex("^([A-Za-z])[.．、:：)）]\\s*([\\s\\S]*)$")
        val rawBlocks = mutableListOf<Pair<Int, MutableList<String>>>()
        var currentNum: Int? = null
        var currentLines = mutableListOf<String>()

        /**
         * Commits the open block only when it has a number, then resets, so it can be called at
         * every boundary and once more after the loop.
         */
        fun flush() {
            val n = currentNum ?: return
            rawBlocks += n to currentLines
            currentNum = null
            currentLines = mutableListOf()
        }

        for (line in userPrompt.lines()) {
            val t = line.trim()
            if (t.isEmpty()) continue
            // Lines starting with either of these two fixed prefixes are skipped, so they are not
            // appended to the last question's stem.
            if (t.startsWith("\u8bf7\u4fdd\u7559\u4ee5\u4e0a\u539f\u9898\u53f7") || t.startsWith("\u8bf7\u6309\u4e0a\u8ff0\u9898\u76ee\u5e8f\u53f7")) continue
            val m = qStart.matchEntire(t)
            if (m != null) {
                flush()
                // A number too large for Int gives null, so that block is never flushed and its
                // lines are dropped until the next numbered line.
                currentNum = m.groupValues[1].toIntOrNull()
                currentLines = mutableListOf()
                val afterNum = m.groupValues[2].trim()
                if (afterNum.isNotEmpty()) currentLines.add(afterNum)
                continue
            }
            if (currentNum != null) currentLines.add(t)
        }
        flush()

        if (rawBlocks.isEmpty()) return emptyList()
        return rawBlocks.map { (origNumber, blockLines) ->
            val stemLines = mutableListOf<String>()
            val options = mutableListOf<Pair<String, String>>()
            for (blockLine in blockLines) {
                val optMatch = optLine.matchEntire(blockLine)
                if (optMatch != null) {
                    options += optMatch.groupValues[1].uppercase(Locale.ROOT) to optMatch.groupValues[2].trim()
                } else {
                    stemLines.add(blockLine)
                }
            }
            val stem = stemLines.joinToString("\n").trim()
            val type = when {
                // Multiple is checked before single, so a stem that mentions both is typed
                // multiple.
                stem.contains("多选") -> "multiple"
                stem.contains("单选") -> "single"
                else -> "unknown"
            }
            ParsedCloudQuestion(origNumber = origNumber, type = type, stem = stem, options = options)
        }
    }

    /** 将云端/模型返回的答案字符串裁为合法选项字母（A-Z）。 */
    private fun extractOptionLetters(rawAnswer: String, options: List<Pair<String, String>>): String {
        val cleaned = rawAnswer.trim()
        if (cleaned.isEmpty()) return ""
        // An empty allowed set means the question had no parsed options, and letters are then not
        // filtered.
        val allowed = options.map { it.first }.toSet()

        // JSON 数组答案："["A","B"]"
        if (cleaned.startsWith("[")) {
            // Takes the first A–Z character of each array element; for example ["a","C"] with
            // options A and B yields "A". If no letter survives, the later steps run.
            runCatching { JSONArray(cleaned) }.getOrNull()?.let { arr ->
                val out = StringBuilder()
                for (i in 0 until arr.length()) {
                    val token = arr.optString(i, "").trim().uppercase(Locale.ROOT)
                    token.firstOrNull { it in 'A'..'Z' }?.let { letter ->
                        if (allowed.isEmpty() || letter.toString() in allowed) out.append(letter)
                    }
                }
                if (out.isNotEmpty()) return out.toString()
            }
        }

        val normalized = Regex("\\s+").replace(cleaned, "")
        // Whitespace is removed first, so "答案: b d" becomes "答案:bd" and yields "BD" before
        // filtering against the allowed letters.
        val explicit = Regex("^(?:答案[:：]?)?([A-Za-z]+)$").find(normalized)
        explicit?.groupValues?.get(1)?.uppercase(Locale.ROOT)?.let { raw ->
            var letters = raw.filter { it in 'A'..'Z' }
            if (allowed.isNotEmpty()) letters = letters.filter { it.toString() in allowed }
            if (letters.isNotEmpty()) return letters
        }

        // 选项文本匹配
        if (options.isNotEmpty()) {
            // Letters come out in option order, not in the order the texts appear in the answer.
            val matched = options.filter { (_, text) ->
                val t = text.trim()
                t.isNotEmpty() && (normalized.contains(t, ignoreCase = true) || t.equals(normalized, ignoreCase = true))
            }.joinToString("") { it.first }
            if (matched.isNotEmpty()) return matched
        }

        // 字母序列回退
        var letters = cleaned.uppercase(Locale.ROOT).filter { it in 'A'..'Z' }
        if (allowed.isNotEmpty()) letters = letters.filter { it.toString() in allowed }
        // If filtering leaves nothing, the unfiltered letters are returned, so "Z" with options
        // A–D still yields "Z".
        return letters.ifEmpty { cleaned.uppercase(Locale.ROOT).filter { it in 'A'..'Z' } }
    }

    /**
     * Cloud path: it needs a login id (idCard, else userName) and an http base URL, and binds the
     * device first when no token is stored. It then sends the conversation as structured questions
     * to /v1/cloud/answer and wraps the answers in an OpenAI-style completion. Each failure throws
     * through error() with a user-facing message.
     */
    internal suspend fun executeCloudGateway(
        context: Context,
        settings: AppSettings,
        openAiPayload: JSONObject,
        enableSearch: Boolean,
        onTokenUpdated: (suspend (String) -> Unit)?,
        onSearchTriggered: ((String) -> Unit)?
    ): String {
        val puid = settings.idCard.ifBlank { settings.userName }.trim()
        if (puid.isBlank()) error("请先登录学员账号后再使用云端通道")
        val base = settings.cloudBaseUrl.trim().trimEnd(*charArrayOf())
        if (!base.startsWith("http")) error("云端网关地址无效")
        var token = settings.cloudDeviceToken
        if (token.isBlank()) {
            // getOrThrow rethrows a failed bind, while a bind that succeeds with a blank token
            // falls through to the error below.
            val (_, newToken) = bindCloudDevice(context, base, puid, "").getOrThrow()
            if (newToken.isNotBlank()) {
                onTokenUpdated?.invoke(newToken)
                token = newToken
            }
        }
        if (token.isBlank()) error("设备绑定凭证获取失败，请在设置中绑定本机")

        val messages = openAiPayload.optJSONArray("messages") ?: JSONArray()
        val userPieces = mutableListOf<String>()
        val contextPieces = mutableListOf<String>()
        // Entries without a role count as user. In contextText all non-user pieces come before all
        // user pieces, whatever their original order, while only user text is parsed for
        // questions.
        for (i in 0 until messages.length()) {
            val item = messages.optJSONObject(i) ?: continue
            val role = item.optString("role", "user")
            val content = item.optString("content", "").trim()
            if (content.isEmpty()) continue
            if (role == "user") userPieces += content else contextPieces += content
        }
        val prompt = userPieces.joinToString("\n").trim()
        val contextText = (contextPieces + userPieces).joinToString("\n").trim()

        val parsedQuestions = parseStructuredQuestions(prompt)
        val questionArray = JSONArray()
        var searchCount = 0

        if (parsedQuestions.isNotEmpty()) {
            // index is the 1-based position in this request, not the original question number;
            // origNumber is kept locally to label the answers later.
            for ((sendIdx, q) in parsedQuestions.withIndex()) {
                val optionArray = JSONArray()
                for ((letter, text) in q.options) {
                    optionArray.put("$letter. $text")
                }
                var stem = q.stem
                // Local search runs only in LOCAL_FREE mode and only for the first six questions,
                // and searchCount adds up the hits, so six questions with three refs each report
                // 18.
                if (enableSearch && settings.aiSearchMode == AiSearchMode.LOCAL_FREE && sendIdx < 6) {
                    val refs = searchLocalWeb(q.stem)
                    if (refs.isNotEmpty()) {
                        searchCount += refs.size
                        stem = stem + "\n\n【错题重试本地检索参考】\n" + refs.joinToString("\n")
                    }
                }
                questionArray.put(JSONObject().apply {
                    put("index", sendIdx + 1)
                    put("type", q.type)
                    put("stem", stem)
                    put("options", optionArray)
                    put("images", JSONArray())
                })
            }
        } else {
            // Unstructured fallback: the whole context goes out as a single question with a blank
            // type and no options. The search query is picked the same way as in
            // appendSearchRefsToLastMessage.
            var stem = contextText
            if (enableSearch && settings.aiSearchMode == AiSearchMode.LOCAL_FREE) {
                val query = prompt.lines().firstOrNull { it.trim().length > 6 } ?: prompt.take(80)
                val refs = searchLocalWeb(query)
                searchCount = refs.size
                if (refs.isNotEmpty()) {
                    stem += "\n\n【错题重试本地检索参考】\n" + refs.joinToString("\n")
                }
            }
            questionArray.put(JSONObject().apply {
                put("index", 1)
                put("type", "")
                put("stem", stem)
                put("options", JSONArray())
                put("images", JSONArray())
            })
        }

        if (enableSearch) {
            // In official mode the status reports how many questions were sent, because the hits
            // happen server-side, and in local mode it reports the local hit count.
            onSearchTriggered?.invoke(
                if (settings.aiSearchMode == AiSearchMode.DEEPSEEK_OFFICIAL) {
                    "已启用云端官方联网搜索 (" + questionArray.length() + ""
                } else {
                    "已启用本地联网搜索，命中 " + searchCount + ""
                }
            )
        }

        val body = JSONObject().apply {
            put("puid", puid)
            put("deviceId", getStableDeviceId(context))
            // The gateway is asked to search only in official mode; in local mode the refs are
            // already inside the stems.
            put("isWebSearchEnabled", enableSearch && settings.aiSearchMode == AiSearchMode.DEEPSEEK_OFFICIAL)
            put("isVisionEnabled", false)
            put("questions", questionArray)
        }
        val request = Request.Builder()
            .url("$base/v1/cloud/answer")
            .header("x-device-token", token)
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body.string()
            val root = runCatching { JSONObject(text) }.getOrNull()
            // A non-2xx status, a non-JSON body or a missing or false ok flag all fail, using the
            // server's message when present and otherwise the HTTP code.
            if (!resp.isSuccessful || root == null || !root.optBoolean("ok", false)) {
                val msg = root?.optString("message", "")?.takeIf { it.isNotBlank() }
                error(msg ?: ("云端答题失败 (" + resp.code + ")"))
            }
            val answers = root.optJSONArray("answers")
            val answerText = if (parsedQuestions.isNotEmpty() && answers != null && answers.length() > 0) {
                // 按云端返回的 index 建立映射，再用解析出的选项裁剪字母
                val byIndex = LinkedHashMap<Int, String>()
                for (j in 0 until answers.length()) {
                    val obj = answers.optJSONObject(j) ?: continue
                    byIndex[obj.optInt("index", j + 1)] = obj.optString("answer", "")
                }
                parsedQuestions.mapIndexed { idx, pq ->
                    val cloudRaw = byIndex[idx + 1]
                        ?: answers.optJSONObject(idx)?.optString("answer", "")
                        ?: ""
                    val letters = extractOptionLetters(cloudRaw, pq.options)
                    if (letters.isEmpty()) "" else "${pq.origNumber}.$letters"
                }.filter { it.isNotEmpty() }.joinToString("\n")
            } else {
                // Without parsed questions, the first answer's text is used unchanged.
                answers?.optJSONObject(0)?.optString("answer", "") ?: ""
            }
            // This also fires when every structured answer was filtered down to no letters.
            if (answerText.isBlank()) error("云端未返回答案")
            // The reply is shaped like an OpenAI completion so callers can read
            // choices[0].message.content the same way for every route; the model field is fixed.
            val compat = JSONObject().apply {
                put("id", "yipharm-cloud")
                put("object", "chat.completion")
                put("model", "deepseek-chat")
                put("choices", JSONArray().apply {
                    put(JSONObject().apply {
                        put("index", 0)
                        put("message", JSONObject().apply {
                            put("role", "assistant")
                            put("content", answerText)
                        })
                        put("finish_reason", "stop")
                    })
                })
            }
            return compat.toString()
        }
    }

    /**
     * Builds a one-turn request, with an optional system message and temperature 0.2, and sends it
     * through the main entry point. On success it extracts choices[0].message.content, and returns
     * the raw text instead when parsing fails or the content is blank. A failed Result is returned
     * unchanged.
     */
    suspend fun askSimple(context: Context, settings: AppSettings, systemPrompt: String, userPrompt: String): Result<String> {
        val body = JSONObject()
        val messages = JSONArray()
        if (systemPrompt.isNotBlank()) {
            messages.put(JSONObject().put("role", "system").put("content", systemPrompt))
        }
        messages.put(JSONObject().put("role", "user").put("content", userPrompt))
        body.put("messages", messages)
        body.put("temperature", 0.2)
        val result = chatCompletionFromOpenAiPayload(context, settings, body.toString())
        if (result.isSuccess) {
            val text = result.getOrThrow()
            val content = runCatching {
                JSONObject(text).optJSONArray("choices")
                    ?.optJSONObject(0)?.optJSONObject("message")?.optString("content", "").orEmpty()
            }.getOrDefault(text).ifBlank { text }
            return Result.success(content)
        }
        return result
    }

    /**
     * Sends the payload unchanged to the base URL's /chat/completions and returns the raw success
     * body. It blocks the calling thread, and a non-2xx status throws with the mapped error text.
     */
    internal fun executeOpenAi(cfg: AiResolvedConfig, openAiPayload: JSONObject): String {
        val endpoint = "${cfg.baseUrl}/chat/completions"
        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer ${cfg.apiKey}")
            .header("Content-Type", "application/json")
            .post(openAiPayload.toString().toRequestBody(jsonMedia))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body.string()
            if (!resp.isSuccessful) error(mapHttpError(resp.code, text))
            return text
        }
    }

    /**
     * Converts an OpenAI payload to a messages request. All system messages are joined by newlines
     * into the top-level system field, assistant stays assistant, and every other role becomes
     * user. max_tokens defaults to 2048, and fields other than model, max_tokens and messages are
     * not forwarded.
     */
    internal fun executeAnthropic(cfg: AiResolvedConfig, openAiPayload: JSONObject): String {
        val messages = openAiPayload.optJSONArray("messages") ?: JSONArray()
        val system = mutableListOf<String>()
        val anthropicMessages = JSONArray()
        for (i in 0 until messages.length()) {
            val item = messages.optJSONObject(i) ?: continue
            val role = item.optString("role", "user")
            val content = item.optString("content", "")
            if (role == "system") {
                system += content
            } else {
                anthropicMessages.put(
                    JSONObject()
                        .put("role", if (role == "assistant") "assistant" else "user")
                        .put("content", content)
                )
            }
        }
        val body = JSONObject().apply {
            put("model", cfg.model)
            put("max_tokens", openAiPayload.optInt("max_tokens", 2048))
            if (system.isNotEmpty()) put("system", system.joinToString("\n"))
            put("messages", anthropicMessages)
        }
        val base = cfg.baseUrl.removeSuffix("")
        val request = Request.Builder()
            .url("$base/v1/messages")
            .header("x-api-key", cfg.apiKey)
            .header("anthropic-version", "2023-06-01")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body.string()
            if (!resp.isSuccessful) error(mapHttpError(resp.code, text))
            // A success body that is not JSON throws from here; otherwise all text parts are
            // joined, in order, into the one choice of the returned completion.
            val obj = JSONObject(text)
            val contentArr = obj.optJSONArray("content") ?: JSONArray()
            val out = StringBuilder()
            for (i in 0 until contentArr.length()) {
                val part = contentArr.optJSONObject(i) ?: continue
                if (part.optString("type") == "text") out.append(part.optString("text", ""))
            }
            return JSONObject().apply {
                put("id", obj.optString("id", "anthropic-proxy"))
                put("object", "chat.completion")
                put("model", cfg.model)
                put("choices", JSONArray().apply {
                    put(JSONObject().apply {
                        put("index", 0)
                        put("message", JSONObject().put("role", "assistant").put("content", out.toString()))
                        put("finish_reason", "stop")
                    })
                })
            }.toString()
        }
    }

    /**
     * Both the base URL and the key must be non-blank. The Anthropic format returns a fixed list
     * without any request, while other formats GET /models and return the non-blank data[].id
     * values sorted. Every failure is captured in the Result.
     */
    suspend fun fetchModels(settings: AppSettings): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            val cfg = resolveByokConfig(settings)
            if (cfg.baseUrl.isBlank()) error("请先填写接口地址")
            if (cfg.apiKey.isBlank()) error("请先填写 API Key")
            if (cfg.format == AiApiFormat.ANTHROPIC) {
                return@runCatching listOf(
                    "claude-sonnet-4-5",
                    "claude-3-7-sonnet-latest",
                    "claude-3-5-haiku-latest"
                )
            }
            val endpoint = "${cfg.baseUrl}/models"
            val request = Request.Builder()
                .url(endpoint)
                .header("Authorization", "Bearer ${cfg.apiKey}")
                .get()
                .build()
            client.newCall(request).execute().use { resp ->
                val bodyText = resp.body.string()
                if (!resp.isSuccessful) error(mapHttpError(resp.code, bodyText))
                val models = JSONObject(bodyText).optJSONArray("data") ?: JSONArray()
                val ids = mutableListOf<String>()
                for (i in 0 until models.length()) {
                    val id = models.optJSONObject(i)?.optString("id", "") ?: ""
                    if (id.isNotBlank()) ids += id
                }
                ids.sorted()
            }
        }
    }

    /**
     * Known status codes get fixed messages, and error.message from a JSON body is appended when
     * present; for example 401 with {"error":{"message":"bad key"}} gives "API Key 无效或已过期 (401):
     * bad key". A body that is not JSON leaves only the status text.
     */
    private fun mapHttpError(code: Int, body: String): String {
        val friendly = when (code) {
            401 -> "API Key 无效或已过期 (401)"
            402 -> "账户余额不足 (402)"
            429 -> "请求过于频繁或触发限流 (429)"
            503 -> "AI 服务暂不可用 (503)"
            413 -> "请求内容过长 (413)"
            else -> "请求失败 (" + code + ")"
        }
        val detail = runCatching {
            JSONObject(body).optJSONObject("error")?.optString("message", "").orEmpty()
        }.getOrDefault("")
        return if (detail.isNotBlank()) "$friendly: $detail" else friendly
    }
}
