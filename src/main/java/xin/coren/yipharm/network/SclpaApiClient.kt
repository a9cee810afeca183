package xin.coren.yipharm.network

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** 门户登录结果；失败时 message 是门户给出的原因。 */
data class LoginResult(
    val success: Boolean,
    val message: String,
    val token: String = "",
    val workName: String = "",
    val lastLoginTime: String = "",
)

/**
 * 学员门户客户端：登录与会话续期、学习年度、学习平台地址、找回密码、学时记录与学时证明 PDF。
 * 带令牌的请求被门户判为未授权时，先经 [ensureSessionOrRelogin] 重登一次再重试。
 */
class SclpaApiClient(private val context: Context) {
    companion object {
        /** 门户地址；运行与测试可指向本机替身。 */
        @Volatile
        var baseUrl = "https://sclpa.mtnet.com.cn"
    }

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var authToken = ""
    private var credentialProvider: suspend () -> Pair<String, String>? = { null }
    private var onSessionExpired: suspend () -> Unit = {}
    private var onSessionRefreshed: suspend (LoginResult) -> Unit = {}

    fun setAuthToken(token: String) {
        authToken = token
    }

    fun setCredentialProvider(provider: suspend () -> Pair<String, String>?) {
        credentialProvider = provider
    }

    fun setOnSessionExpired(callback: suspend () -> Unit) {
        onSessionExpired = callback
    }

    fun setOnSessionRefreshed(callback: suspend (LoginResult) -> Unit) {
        onSessionRefreshed = callback
    }

    /** A successful login keeps the new token for the following requests. */
    suspend fun login(idCard: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        runCatching {
            val form = FormBody.Builder().add("idCard", idCard).add("password", password).build()
            httpClient.newCall(Request.Builder().url("$baseUrl/api/login").post(form).build()).execute().use { resp ->
                val j = JSONObject(resp.body.string())
                LoginResult(
                    success = j.optBoolean("success"),
                    message = j.optString("message"),
                    token = j.optString("token"),
                    workName = j.optString("workName"),
                    lastLoginTime = j.optString("lastLoginTime"),
                )
            }
        }.getOrElse { LoginResult(false, "登录失败：${it.message}") }
            .also { if (it.success) authToken = it.token }
    }

    /**
     * True while the portal accepts the token. Otherwise, or when forced, logs in again with the
     * provider's credentials; without credentials or after a failed login the session is expired.
     */
    suspend fun ensureSessionOrRelogin(force: Boolean = false): Boolean {
        if (!force && authToken.isNotBlank()) {
            val valid = withContext(Dispatchers.IO) {
                runCatching { call("/api/session").use { it.isSuccessful } }.getOrDefault(false)
            }
            if (valid) return true
        }
        val result = credentialProvider()?.let { (idCard, password) -> login(idCard, password) }
        if (result?.success == true) {
            onSessionRefreshed(result)
            return true
        }
        onSessionExpired()
        return false
    }

    suspend fun getStudyYears(): Result<List<String>> = authorized("/api/years") { resp ->
        ok(resp).getJSONArray("data").let { a -> List(a.length()) { a.getString(it) } }
    }

    /** The study platform address for that year. */
    suspend fun getLearnUrl(year: String): Result<String> =
        authorized("/api/learnUrl?year=${enc(year)}") { ok(it).getString("data") }

    /** Returns the portal's message. */
    suspend fun resetPassword(name: String, idCard: String, phone: String): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val form = FormBody.Builder().add("name", name).add("idCard", idCard).add("phone", phone).build()
                httpClient.newCall(Request.Builder().url("$baseUrl/api/resetPassword").post(form).build())
                    .execute().use { ok(it).optString("message") }
            }
        }

    /** All years' records of professional or public courses. */
    suspend fun getCreditRecords(isPublic: Boolean): Result<List<CreditRecord>> =
        authorized("/api/credit/records?type=${type(isPublic)}") { resp ->
            ok(resp).getJSONArray("data").objects().map {
                CreditRecord(
                    year = it.optString("year"), credit = it.optString("credit"),
                    trainType = it.optString("trainType"), platform = it.optString("platform"),
                    teachId = it.optString("teachId"), token = it.optString("token"),
                    statusText = it.optString("statusText"),
                )
            }
        }

    suspend fun getCreditDetails(year: String, teachId: String, isPublic: Boolean): Result<List<CreditCourseDetail>> =
        authorized("/api/credit/details?year=${enc(year)}&teachId=${enc(teachId)}&type=${type(isPublic)}") { resp ->
            ok(resp).getJSONArray("data").objects().map {
                CreditCourseDetail(it.optString("title"), it.optString("teacher"), it.optString("credit"), it.optString("status"))
            }
        }

    /** Saves the PDF as Download/YiPharm/[baseName].pdf and returns the Uri a viewer can open. */
    suspend fun downloadCreditPdf(token: String, isPublic: Boolean, baseName: String): Result<Uri> =
        authorized("/api/credit/pdf?token=${enc(token)}&type=${type(isPublic)}") { resp ->
            // An error answer carries the portal's message as JSON; ok() throws it.
            if (!resp.isSuccessful) ok(resp)
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "YiPharm")
            dir.mkdirs()
            val file = File(dir, "$baseName.pdf")
            file.outputStream().use { resp.body.byteStream().copyTo(it) }
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }

    private fun call(pathAndQuery: String): Response = httpClient.newCall(
        Request.Builder().url("$baseUrl$pathAndQuery").header("Authorization", "Bearer $authToken").build(),
    ).execute()

    private suspend fun <T> authorized(pathAndQuery: String, read: (Response) -> T): Result<T> = runCatching {
        var resp = withContext(Dispatchers.IO) { call(pathAndQuery) }
        if (resp.code == 401) {
            resp.close()
            if (!ensureSessionOrRelogin(force = true)) throw IllegalStateException("登录状态已失效，请重新登录")
            resp = withContext(Dispatchers.IO) { call(pathAndQuery) }
        }
        withContext(Dispatchers.IO) { resp.use(read) }
    }

    /** The portal answers {success, message, data}; a refusal becomes an exception with its message. */
    private fun ok(resp: Response): JSONObject {
        val j = JSONObject(resp.body.string())
        if (!j.optBoolean("success")) throw IllegalStateException(j.optString("message", "请求失败（${resp.code}）"))
        return j
    }

    private fun type(isPublic: Boolean) = if (isPublic) "public" else "professional"

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
}
