/*
 * Binds this device to a cloud account by posting to the gateway's bind endpoint on the IO
 * dispatcher, and wraps any failure in a Result. The request carries the trimmed account id, the
 * stable id from getStableDeviceId, the brand and model, and any token issued earlier. A
 * successful reply becomes a status marked BOUND, paired with the token that the server returned.
 */
package xin.coren.yipharm.network

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun AiRouter.bindCloudDeviceImpl(
    accountId: String,
    cloudBaseUrl: String,
    context: Context,
    existingToken: String,
): Result<Pair<CloudStatusInfo, String>> = withContext(Dispatchers.IO) {
    runCatching {
        // A blank account id fails before any network call, and runCatching turns the exception
        // into a failed Result.
        if (accountId.isBlank()) throw IllegalStateException("请先登录学员账号")
        val baseUrl = cloudBaseUrl.trim()
        val deviceId = getStableDeviceId(context)

        val body = JSONObject().apply {
            put("puid", accountId.trim())
            put("deviceId", deviceId)
            put("deviceModel", "${Build.BRAND} ${Build.MODEL}".trim())
            // A blank token leaves the deviceToken field out of the request entirely.
            if (existingToken.isNotBlank()) put("deviceToken", existingToken)
        }

        client.newCall(
            Request.Builder()
                .url("$baseUrl/v1/cloud/bind")
                .post(body.toString().toRequestBody(jsonMedia))
                .build()
        ).execute().use { resp ->
            val respRaw = resp.body.string()
            // An unparseable body becomes null instead of throwing, so the check below can still
            // report the HTTP code.
            val j = runCatching { JSONObject(respRaw) }.getOrNull()
            if (!resp.isSuccessful || j == null || !j.optBoolean("ok", false)) {
                // For example, a 500 reply with a non-JSON body yields the fallback message ending
                // in "(500)".
                val msg = j?.optString("message", "").orEmpty().ifBlank { "绑定失败 (${resp.code})" }
                throw IllegalStateException(msg)
            }
            // If the reply has no deviceToken, the pair carries an empty string.
            val newToken = j.optString("deviceToken", "")
            val info = CloudStatusInfo(
                authState = "BOUND",
                billingMode = j.optString("billingMode", "POSTPAID"),
                creditLimitLi = j.optLong("creditLimitLi", 0),
                monthlyUsage = parseUsageSummary(j.optJSONObject("monthlyUsage")),
                pricing = parsePricingInfo(j.optJSONObject("settings"))
            )
            Pair(info, newToken)
        }
    }
}
