// Stand-in for the study portal (the site behind the login screen, which can't be had here): a small
// working HTTP server on 127.0.0.1 for exactly the requests network.SclpaApiClient sends. It keeps
// accounts in memory, issues and checks tokens, and serves years, learn URLs, password resets,
// credit records, course details and a PDF built from each record.
package xin.coren.yipharm.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import xin.coren.yipharm.network.CreditCourseDetail
import xin.coren.yipharm.network.CreditRecord

/**
 * Answers the portal's /api/ requests from accounts added with addAccount, and only after start()
 * has been called. Parameters are read from both the query string and a form-encoded body, and a
 * body value replaces a query value with the same name. Login and resetPassword need no token.
 * Every other path needs a Bearer token that login issued and expire() has not removed, and it
 * sees only the credits whose public flag matches whether the type parameter is "public".
 */
class PortalStub {
    class Credit(val isPublic: Boolean, val record: CreditRecord, val courses: List<CreditCourseDetail>)

    class Account(
        val idCard: String,
        var password: String,
        val name: String,
        val phone: String,
        val years: List<String>,
        val credits: List<Credit> = emptyList(),
    )

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The study platform that learn URLs lead into. */
    var platformUrl = "https://zyys.ihehang.com/"
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/") { ex ->
            runCatching { handle(ex) }.onFailure { reply(ex, 500, fail(it.toString())) }
            ex.close()
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun addAccount(account: Account) {
        accounts[account.idCard] = account
    }

    /** The portal forgets this token, as when a session times out. */
    fun expire(token: String) {
        tokens.remove(token)
    }

    private fun handle(ex: HttpExchange) {
        val q = params(ex.requestURI.rawQuery) + params(ex.requestBody.readBytes().decodeToString())
        when (val path = ex.requestURI.path.removePrefix("/api/")) {
            "login" -> {
                val a = accounts[q["idCard"]]
                if (a == null || a.password != q["password"]) return reply(ex, 200, fail("身份证号或密码错误"))
                val token = UUID.randomUUID().toString()
                tokens[token] = a.idCard
                reply(
                    ex, 200, ok("登录成功").put("token", token).put("workName", a.name)
                        .put("lastLoginTime", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())),
                )
            }
            "resetPassword" -> {
                val a = accounts[q["idCard"]]
                if (a == null || a.name != q["name"] || a.phone != q["phone"]) {
                    return reply(ex, 200, fail("姓名、身份证号与手机号不匹配"))
                }
                a.password = a.idCard.takeLast(6)
                reply(ex, 200, ok("密码已重置为身份证号后六位"))
            }
            else -> {
                val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                val a = tokens[token]?.let { accounts[it] } ?: return reply(ex, 401, fail("登录已失效"))
                val credits = a.credits.filter { it.isPublic == (q["type"] == "public") }
                when (path) {
                    "session" -> reply(ex, 200, ok().put("data", a.name))
                    "years" -> reply(ex, 200, ok().put("data", JSONArray(a.years)))
                    "learnUrl" -> {
                        val year = q["year"].orEmpty()
                        if (year !in a.years) return reply(ex, 200, fail("未报名 $year 年度"))
                        reply(ex, 200, ok().put("data", "$platformUrl#/specialized?year=$year&ticket=$token"))
                    }
                    "credit/records" -> reply(
                        ex, 200,
                        ok().put(
                            "data",
                            JSONArray(
                                credits.map {
                                    val r = it.record
                                    JSONObject().put("year", r.year).put("credit", r.credit).put("trainType", r.trainType)
                                        .put("platform", r.platform).put("teachId", r.teachId).put("token", r.token)
                                        .put("statusText", r.statusText)
                                },
                            ),
                        ),
                    )
                    "credit/details" -> {
                        val c = credits.find { it.record.year == q["year"] && it.record.teachId == q["teachId"] }
                            ?: return reply(ex, 200, fail("未找到该年度学时记录"))
                        val rows = c.courses.map {
                            JSONObject().put("title", it.title).put("teacher", it.teacher).put("credit", it.credit).put("status", it.status)
                        }
                        reply(ex, 200, ok().put("data", JSONArray(rows)))
                    }
                    "credit/pdf" -> {
                        val r = credits.find { it.record.token == q["token"] }?.record
                            ?: return reply(ex, 200, fail("学时证明凭证无效"))
                        val bytes = pdf(
                            listOf(
                                "Credit certificate", "ID card: ${a.idCard}", "Year: ${r.year}",
                                "Type: ${q["type"]}", "Credit: ${r.credit}", "Teach ID: ${r.teachId}",
                            ),
                        )
                        ex.responseHeaders.add("Content-Type", "application/pdf")
                        ex.sendResponseHeaders(200, bytes.size.toLong())
                        ex.responseBody.write(bytes)
                    }
                    else -> reply(ex, 404, fail("not found: $path"))
                }
            }
        }
    }

    private fun ok(message: String = "") = JSONObject().put("success", true).put("message", message)

    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    /** A one-page PDF showing the given ASCII lines. */
    private fun pdf(lines: List<String>): ByteArray {
        val text = lines.mapIndexed { i, s -> "BT /F1 14 Tf 60 ${780 - i * 24} Td ($s) Tj ET" }.joinToString("\n")
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append(String.format(Locale.US, "%010d 00000 n \n", it)) }
        sb.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
