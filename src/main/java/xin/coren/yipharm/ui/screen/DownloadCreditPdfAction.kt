/*
 * Click handler that refuses to download when the record's token is blank and shows a message
 * instead. Otherwise it runs downloadCreditPdf in the given coroutine scope.
 */
package xin.coren.yipharm.ui.screen

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.CreditRecord

internal class DownloadCreditPdfAction(private val rec: CreditRecord, private val onShowMessage: (String) -> Unit, private val scope: CoroutineScope, private val isPublic: Boolean, private val app: YiPharmApp, private val context: Context) : () -> Unit {
    override fun invoke() {
        if (rec.token.isBlank()) {
            onShowMessage("该年度暂无可下载 PDF token")
            return
        }
        // The suspend call is launched, so the click itself returns at once.
        scope.launch {
            downloadCreditPdf(rec, isPublic, app, onShowMessage, context)
        }

    }

}
