/*
 * Click handler that picks a print-page path from the record's year, teachId and category, then
 * opens it on a fixed remote host. While studying is in progress it only shows a message.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.network.CreditRecord

internal class OpenCreditPrintAction(private val isStudying: Boolean, private val onShowMessage: (String) -> Unit, private val rec: CreditRecord, private val isPublic: Boolean, private val onOpenWebUrl: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        val path = if (isStudying) {
            onShowMessage("自动学习中已锁定网页打印，可直接点击「下载」保存 PDF 后打印")
            return
        } else {
            // Records after 2023 use the 2024 print pages
            val y = rec.year.toIntOrNull() ?: 2026
            when {
                isPublic && y > 2023 -> "/PrintGxk2024?year=${rec.year}&teachid=${rec.teachId}"
                isPublic -> "/PrintGxk?year=${rec.year}&teachid=${rec.teachId}"
                y > 2023 -> "/Print2024?year=${rec.year}&teachid=${rec.teachId}"
                else -> "/PrintCurrent?year=${rec.year}&teachid=${rec.teachId}"
            }
        }
        onOpenWebUrl("https://sclpa.mtnet.com.cn$path")
    }

}
