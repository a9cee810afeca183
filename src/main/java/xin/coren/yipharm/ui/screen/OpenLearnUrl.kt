/*
 * Fetches the learning URL for year yr and opens it, or opens a fixed fallback page if the request
 * fails.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp

internal suspend fun openLearnUrl(
    app: YiPharmApp,
    yr: String,
    onOpenStudyTab: (String) -> Unit
) {
    app.apiClient.getLearnUrl(yr).onSuccess { url -> onOpenStudyTab(url) }
        .onFailure { onOpenStudyTab("https://sclpa.mtnet.com.cn/index") }
}
