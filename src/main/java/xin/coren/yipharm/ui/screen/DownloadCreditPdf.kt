/*
 * Downloads a year's credit certificate PDF through the API client and reports the outcome through
 * onShowMessage. On success it also offers a chooser to open the file.
 */
package xin.coren.yipharm.ui.screen

import android.content.Context
import android.content.Intent
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.CreditRecord

internal suspend fun downloadCreditPdf(
    rec: CreditRecord,
    isPublic: Boolean,
    app: YiPharmApp,
    onShowMessage: (String) -> Unit,
    context: Context,
) {
    // The file base name is the year plus a public-versus-professional label taken from isPublic.
    val base = "四川执业药师_${rec.year}_${if (isPublic) "公需" else "专业"}学时"
    app.apiClient.downloadCreditPdf(rec.token, isPublic, base)
        .onSuccess { uri ->
            onShowMessage("已保存到 Download/YiPharm")
            // Wrapped so that a failed activity launch, such as no PDF viewer being available, is
            // swallowed after the save message.
            runCatching {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/pdf")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(intent, "打开学时证明"))
            }
        }
        .onFailure { onShowMessage(it.message ?: "下载失败") }
}
