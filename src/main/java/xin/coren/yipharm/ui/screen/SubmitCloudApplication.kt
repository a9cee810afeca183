/*
 * Submits a cloud application for the account under the user name taken from the initial settings.
 * On success it shows the returned tip and calls refreshCloud. On failure it shows the error
 * message. A loading flag is set before the request and cleared once either branch has finished.
 */
package xin.coren.yipharm.ui.screen

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AppSettings
import xin.coren.yipharm.network.CloudStatusInfo

internal suspend fun submitCloudApplication(
    app: YiPharmApp,
    context: Context,
    accountId: String,
    initial: AppSettings,
    loadingCloud: androidx.compose.runtime.MutableState<Boolean>,
    cloudBaseUrl: androidx.compose.runtime.MutableState<String>,
    statusTip: androidx.compose.runtime.MutableState<String?>,
    scope: CoroutineScope,
    cloudStatus: androidx.compose.runtime.MutableState<CloudStatusInfo?>,
    cloudError: androidx.compose.runtime.MutableState<String?>,
    cloudDeviceToken: androidx.compose.runtime.MutableState<String>,
) {
    loadingCloud.value = true
    app.aiRouter.submitCloudApplication(
        context,
        cloudBaseUrl.value,
        accountId,
        initial.userName,
    ).onSuccess { tip ->
        statusTip.value = tip
        // The refresh runs only after a successful submit. It receives the same scope and state
        // holders, so the new status, error and token appear in the same UI.
        refreshCloud(
            accountId,
            scope,
            cloudStatus,
            cloudError,
            loadingCloud,
            app,
            context,
            cloudBaseUrl,
            cloudDeviceToken,
        )
    }.onFailure {
        // A null exception message falls back to a fixed failure text.
        statusTip.value = it.message ?: "申请失败"
    }
    // refreshCloud is handed this same loading flag, and this line clears it after both outcomes.
    loadingCloud.value = false
}
