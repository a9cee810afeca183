/*
 * Posts a student's cloud-port application to the gateway on the IO dispatcher and returns a
 * user-facing message. Input checks, the device-tagged JSON body, the HTTP call and the reply
 * check all run inside one Result.
 */
package xin.coren.yipharm.network

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 学员提交开通云端端口申请 */
internal suspend fun AiRouter.submitCloudApplicationImpl(
    accountId: String,
    cloudBaseUrl: String,
    name: String,
    context: Context
): Result<String> = withContext(Dispatchers.IO) {
    // Every error() below, including the input checks, ends up as Result.failure instead of
    // escaping the caller.
    runCatching {
        val puid = accountId.trim()
        if (puid.isBlank()) error("请先登录学员账号")

        val base = cloudBaseUrl.trim().trimEnd('/')
        if (!base.startsWith("http")) error("云端网关地址无效")

        val json = JSONObject().apply {
            put("puid", puid)
            // A blank name falls back to the puid.
            put("name", name.trim().ifBlank { puid })
            put("deviceId", getStableDeviceId(context))
            put("deviceModel", "${Build.BRAND} ${Build.MODEL}".trim())
        }

        val request = Request.Builder()
            .url("$base/v1/cloud/apply")
            .post(json.toString().toRequestBody(jsonMedia))
            .build()

        client.newCall(request).execute().use { resp ->
            val raw = resp.body.string()
            // A non-JSON body gives null, so the fallback message with the HTTP code is used.
            val obj = runCatching { JSONObject(raw) }.getOrNull()
            if (!resp.isSuccessful || obj == null || !obj.optBoolean("ok", false)) {
                error(obj?.optString("message", "")?.takeIf { it.isNotBlank() }
                    ?: "提交申请失败 (${resp.code})")
            }
            val remain = obj.optInt("remainingToday", 0)
            "申请已提交，今日还可申请 $remain 次"
        }
    }
}
