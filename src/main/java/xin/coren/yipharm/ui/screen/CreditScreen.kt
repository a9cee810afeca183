package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.CreditCourseDetail
import xin.coren.yipharm.network.CreditRecord
import xin.coren.yipharm.ui.components.IosGroupedCard
import xin.coren.yipharm.ui.components.IosNavigationBar
import xin.coren.yipharm.ui.components.IosPrimaryButton
import xin.coren.yipharm.ui.components.IosRowItem
import xin.coren.yipharm.ui.components.IosSegmentedControl
import xin.coren.yipharm.ui.theme.LocalIosColors

/** The key a record is listed and selected under. */
internal fun selectionKey(r: CreditRecord): String = "${r.year}_${r.teachId}"

@Composable
fun CreditScreen(
    app: YiPharmApp,
    onBack: () -> Unit,
    onOpenStudyUrl: (String) -> Unit,
    onError: (String) -> Unit,
) {
    val colors = LocalIosColors.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val engineState by app.studyEngine.state.collectAsState()

    var isPublic by remember { mutableStateOf(false) }
    var records by remember { mutableStateOf<List<CreditRecord>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    val isMultiSelect = remember { mutableStateOf(false) }
    val selectedKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val batchProgress = remember { mutableStateOf<String?>(null) }
    val detailTitle = remember { mutableStateOf<String?>(null) }
    val detailList = remember { mutableStateOf<List<CreditCourseDetail>?>(null) }

    // Each kind is fetched when chosen; a failure leaves the list empty and shows the message.
    LaunchedEffect(isPublic) {
        isLoading = true
        records = app.apiClient.getCreditRecords(isPublic)
            .onFailure { onError(it.message ?: "获取学时记录失败") }
            .getOrDefault(emptyList())
        isLoading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
        IosNavigationBar(
            title = "学时学分查询",
            onBack = onBack,
            actions = {
                TextButton(onClick = {
                    isMultiSelect.value = !isMultiSelect.value
                    selectedKeys.value = emptySet()
                }) {
                    Text(if (isMultiSelect.value) "取消" else "多选", color = colors.primary)
                }
            },
        )
        Column(modifier = Modifier.padding(16.dp)) {
            IosSegmentedControl(
                items = listOf("专业学时", "公需学时"),
                selectedIndex = if (isPublic) 1 else 0,
                onSelect = { isPublic = it == 1 },
            )
        }
        if (isLoading) {
            Box(modifier = Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (records.isEmpty()) {
            Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                IosGroupedCard { IosRowItem(title = "暂无学时记录", showDivider = false) }
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(
                    count = records.size,
                    key = CreditItemKey(::selectionKey, records),
                    contentType = CreditItemContentType(CreditItemNullContentType, records),
                ) { index ->
                    val rec = records[index]
                    val key = selectionKey(rec)
                    val isSelected = selectedKeys.value.contains(key)
                    IosGroupedCard(
                        modifier = if (isMultiSelect.value) Modifier.clickable(
                            onClick = remember(haptic, isSelected, key) { CreditToggleSelection(haptic, isSelected, key, selectedKeys) }
                        ) else Modifier,
                    ) {
                        CreditRecordCardContent(
                            isSelected, colors, isMultiSelect, rec, scope, app, isPublic, onError,
                            engineState.isAnyTaskRunning, onOpenStudyUrl, context, detailTitle, detailList,
                        )(this)
                    }
                }
                item(content = ComposableSingletonsCreditScreenKt.creditSpacerItem)
            }
        }
        // Batch download of the chosen records, one at a time; the button shows the progress.
        if (isMultiSelect.value) {
            Box(modifier = Modifier.padding(16.dp)) {
                IosPrimaryButton(
                    text = batchProgress.value ?: "下载选中 (${selectedKeys.value.size})",
                    onClick = {
                        val targets = records.filter { selectedKeys.value.contains(selectionKey(it)) }
                        scope.launch {
                            creditBatchDownload(targets, onError, isPublic, app, batchProgress, isMultiSelect, selectedKeys)
                        }
                    },
                    enabled = selectedKeys.value.isNotEmpty() && batchProgress.value == null,
                )
            }
        }
    }

    detailList.value?.let { details ->
        AlertDialog(
            onDismissRequest = { detailList.value = null },
            title = { Text(detailTitle.value.orEmpty()) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    if (details.isEmpty()) Text("暂无课程明细", color = colors.secondaryLabel)
                    details.forEach { d ->
                        IosRowItem(title = d.title, subtitle = "${d.teacher} · ${d.credit} 学分 · ${d.status}")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { detailList.value = null }) { Text("关闭") }
            },
        )
    }
}
