/*
 * Queries the gateway for the cloud status of this account and device with a GET request, on the
 * IO dispatcher, and returns a Result. The account id and stable device id go in the query string,
 * and the device token goes in a header when one is present. Fields missing from the reply fall
 * back to defaults, so a sparse reply still produces a full CloudStatusInfo.
 */
package xin.coren.yipharm.network

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun AiRouter.fetchCloudStatusImpl(
    accountId: String,
    cloudBaseUrl: String,
    context: Context,
    deviceToken: String,
): Result<CloudStatusInfo> = withContext(Dispatchers.IO) {
    runCatching {
        if (accountId.isBlank()) throw IllegalStateException("请先登录学员账号")
        val baseUrl = cloudBaseUrl.trim()
        // Only the prefix is checked, so both http and https pass. Trimming first keeps leading
        // spaces from failing the check.
        if (!baseUrl.startsWith("http")) throw IllegalStateException("云端网关地址无效")

        val deviceId = getStableDeviceId(context)
        // URL-encoding keeps ids that contain characters such as & or spaces from breaking the
        // query string.
        val url = "$baseUrl/v1/cloud/status" +
            "?puid=${URLEncoder.encode(accountId, "UTF-8")}" +
            "&deviceId=${URLEncoder.encode(deviceId, "UTF-8")}"

        client.newCall(
            Request.Builder()
                .get()
                .url(url)
                .apply { if (deviceToken.isNotBlank()) header("x-device-token", deviceToken) }
                .build()
        ).execute().use { resp ->
            val raw = resp.body.string()
            // A non-2xx status fails before parsing. A 2xx reply with a non-JSON body throws from
            // JSONObject below, and runCatching captures that too.
            if (!resp.isSuccessful) throw IllegalStateException("查询状态失败 (${resp.code})")
            val j = JSONObject(raw)
            if (!j.optBoolean("ok", false)) {
                // A missing message produces an exception whose message is empty.
                throw IllegalStateException(j.optString("message", ""))
            }
            // The defaults are authState NOT_AUTHORIZED, billing POSTPAID, credit 0, application
            // status NONE and apply count 0.
            CloudStatusInfo(
                authState = j.optString("authState", "NOT_AUTHORIZED"),
                billingMode = j.optString("billingMode", "POSTPAID"),
                creditLimitLi = j.optLong("creditLimitLi", 0),
                monthlyUsage = parseUsageSummary(j.optJSONObject("monthlyUsage")),
                pricing = parsePricingInfo(j.optJSONObject("settings")),
                latestApplicationStatus = j.optString("latestApplicationStatus", "NONE"),
                todayApplyCount = j.optInt("todayApplyCount", 0),
            )
        }
    }
}
