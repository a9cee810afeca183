/*
 * Fetches course details for one record's year and teachId. On success it publishes a year title
 * and the list to the two states; on failure it shows the error message.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.CreditCourseDetail
import xin.coren.yipharm.network.CreditRecord

internal suspend fun loadCreditDetails(
    app: YiPharmApp,
    rec: CreditRecord,
    isPublic: Boolean,
    detailTitle: MutableState<String?>,
    detailList: MutableState<List<CreditCourseDetail>?>,
    onShowMessage: (String) -> Unit,
) {
    // On failure neither state changes, so any earlier title and list remain.
    app.apiClient.getCreditDetails(rec.year, rec.teachId, isPublic)
        .onSuccess {
            detailTitle.value = "${rec.year} 年度课程明细"
            detailList.value = it
        }
        .onFailure { onShowMessage(it.message ?: "获取明细失败") }
}
