/*
 * Click handler that launches loadCreditDetails in the supplied scope, using its captured record,
 * category flag and target states.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.CreditCourseDetail
import xin.coren.yipharm.network.CreditRecord

internal class LoadCreditDetailsAction(private val scope: CoroutineScope, private val app: YiPharmApp, private val rec: CreditRecord, private val isPublic: Boolean, private val detailTitle: MutableState<String?>, private val detailList: MutableState<List<CreditCourseDetail>?>, private val onShowMessage: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        // Each tap starts a separate coroutine, and nothing here cancels or skips an earlier one,
        // so overlapping loads each write their result when they finish.
        scope.launch {
            loadCreditDetails(app, rec, isPublic, detailTitle, detailList, onShowMessage)
        }
    }

}
