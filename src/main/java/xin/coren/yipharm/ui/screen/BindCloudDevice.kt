/*
 * Binds this device to a cloud account through app.aiRouter and writes the outcome into state
 * holders supplied by the caller. A loading flag brackets the call. On success the returned status
 * replaces cloudStatus, and a non-blank token goes both into state and into stored preferences. On
 * failure the exception message, or a fixed text, lands in statusTip.
 */
package xin.coren.yipharm.ui.screen

import android.content.Context
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.CloudStatusInfo

internal suspend fun bindCloudDevice(
    app: YiPharmApp,
    context: Context,
    accountId: String,
    loadingCloud: androidx.compose.runtime.MutableState<Boolean>,
    cloudBaseUrl: androidx.compose.runtime.MutableState<String>,
    cloudDeviceToken: androidx.compose.runtime.MutableState<String>,
    cloudStatus: androidx.compose.runtime.MutableState<CloudStatusInfo?>,
    statusTip: androidx.compose.runtime.MutableState<String?>,
) {
    loadingCloud.value = true
    app.aiRouter.bindCloudDevice(
        context,
        cloudBaseUrl.value,
        accountId,
        cloudDeviceToken.value,
    ).onSuccess { (status, token) ->
        cloudStatus.value = status
        // Only persist a newly issued token
        if (token.isNotBlank()) {
            cloudDeviceToken.value = token
            // Storing the token in preferences keeps it beyond this screen. saveAiConfig later
            // writes the same field from cloudDeviceToken.
            app.preferences.update { current -> current.copy(cloudDeviceToken = token) }
        }
        statusTip.value = "本机绑定成功"
    }.onFailure {
        statusTip.value = it.message ?: "绑定失败"
    }
    // This runs after whichever branch handled the Result, so the loading flag clears after both
    // success and failure.
    loadingCloud.value = false
}
