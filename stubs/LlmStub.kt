// Stand-in for the LLM providers the user's own key reaches (no model can run here): OpenAI-compatible
// `{base}/chat/completions` and `{base}/models` (Bearer key checked) and Anthropic `{base}/v1/messages`
// (x-api-key checked). It answers from the request itself: each numbered question of the last user message
// gets the letter of its first option, as "N.A" lines, the form the engine's prompt asks for.
package xin.coren.yipharm.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class LlmStub(val apiKey: String, val models: List<String> = listOf("stub-chat", "stub-reasoner")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The last request body received, for checking what the app sent. */
    @Volatile var lastRequest: JSONObject? = null

    init {
        server.createContext("/") { ex ->
            val (code, body) = runCatching { route(ex) }.getOrElse { 500 to error(it.toString()) }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path
        val anthropic = path == "/v1/messages"
        val key = if (anthropic) ex.requestHeaders.getFirst("x-api-key") else ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (key != apiKey) return 401 to error("invalid api key")
        if (path == "/models" && ex.requestMethod == "GET") {
            return 200 to JSONObject().put("object", "list")
                .put("data", JSONArray(models.map { JSONObject().put("id", it).put("object", "model") }))
        }
        if (ex.requestMethod != "POST" || (path != "/chat/completions" && !anthropic)) return 404 to error("not found")
        if (anthropic && ex.requestHeaders.getFirst("anthropic-version").isNullOrBlank()) return 400 to error("anthropic-version required")
        val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).also { lastRequest = it }
        val messages = req.getJSONArray("messages")
        val text = answer(messages.getJSONObject(messages.length() - 1).optString("content"))
        return 200 to if (anthropic) {
            JSONObject().put("id", "msg_stub").put("type", "message").put("role", "assistant").put("model", req.optString("model"))
                .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", text)))
                .put("stop_reason", "end_turn")
        } else {
            JSONObject().put("id", "chatcmpl-stub").put("object", "chat.completion").put("model", req.optString("model"))
                .put("choices", JSONArray().put(JSONObject().put("index", 0).put("finish_reason", "stop")
                    .put("message", JSONObject().put("role", "assistant").put("content", text))))
        }
    }

    /** "N.X" for each numbered question, X being the label of the first option line after it. */
    private fun answer(prompt: String): String {
        val out = mutableListOf<String>()
        var number: String? = null
        for (line in prompt.lines().map { it.trim() }) {
            val q = Regex("""^(\d+)\s*[、.．:：)）].*""").matchEntire(line)
            val option = Regex("""^([A-Za-z])[.．、:：)）].*""").matchEntire(line)
            if (q != null) {
                number = q.groupValues[1]
            } else if (option != null && number != null) {
                out += "$number.${option.groupValues[1].uppercase()}"
                number = null
            }
        }
        return out.joinToString("\n").ifEmpty { "OK" }
    }
}
