/*
 * Downloads credit certificate PDFs for the given records one after another and updates
 * batchProgress for each item. It then clears the batch and selection state and reports the
 * success and failure counts through onShowMessage.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.CreditRecord

internal suspend fun creditBatchDownload(
    targets: List<CreditRecord>,
    onShowMessage: (String) -> Unit,
    isPublic: Boolean,
    app: YiPharmApp,
    batchProgress: MutableState<String?>,
    isMultiSelect: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>
) {
    var ok = 0; var fail = 0
    targets.forEachIndexed { index, record ->
        batchProgress.value = "正在下载 ${index + 1}/${targets.size}..."
        // Records with a blank token count as failures and are skipped without a download request.
        if (record.token.isBlank()) { fail++; return@forEachIndexed }
        val label = "四川执业药师_${record.year}_${if (isPublic) "公需" else "专业"}学时"
        app.apiClient.downloadCreditPdf(record.token, isPublic, label).onSuccess {
            ok++
        }.onFailure { fail++ }
    }
    // Progress, multi-select mode and the selection are reset only after every target has been
    // processed, whatever each outcome was.
    batchProgress.value = null; isMultiSelect.value = false; selectedKeys.value = emptySet()
    onShowMessage(
        if (fail == 0) "已成功下载 $ok 份学时证明至 Download/YiPharm"
        else "下载完成：成功 $ok 份，失败/无凭证 $fail 份"
    )
}
