/*
 * Renders a two-tab screen: tab 0 lists the study engine's run logs, with an alert-only filter and
 * clipboard copy, and tab 1 manages the local question bank kept in app.gmStorage. Bank items are
 * read from storage with QuestionBankManager.loadItems and cached in composition, keyed on the
 * selected tab and a reload counter. Import and clear bump that counter and call
 * reloadQuestionBankInWebView, so both the engine and this list pick up the new data. The search
 * text narrows the cached list without reading storage again. A selection state handed to the bank
 * row content drives a preview dialog at the end, and a separate boolean drives the
 * clear-confirmation dialog.
 */
package xin.coren.yipharm.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AnswerChannelMode
import xin.coren.yipharm.data.BankQuestionItem
import xin.coren.yipharm.data.QuestionBankManager
import xin.coren.yipharm.service.LogLevel
import xin.coren.yipharm.ui.components.IosBadge
import xin.coren.yipharm.ui.components.IosGroupedCard
import xin.coren.yipharm.ui.components.IosLargeTitleHeader
import xin.coren.yipharm.ui.components.IosPrimaryButton
import xin.coren.yipharm.ui.components.IosSegmentedControl
import xin.coren.yipharm.ui.theme.LocalIosColors

/**
 * All user-facing result texts (import, export, clear and copy outcomes, and the no-ready-items
 * notice) go through onShowMessage. onOpenQuiz is only called when at least one bank item counts
 * as ready.
 */
@Composable
fun BankAndLogScreen(
    app: YiPharmApp,
    onOpenQuiz: () -> Unit = {},
    onShowMessage: (String) -> Unit
) {
    val colors = LocalIosColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flows are collected as Compose state, so the screen recomposes whenever the engine
    // publishes logs or the settings change.
    val logs by app.studyEngine.logs.collectAsState()
    val settings by app.preferences.settingsState.collectAsState()
    // 0 shows the log tab and any other value shows the bank tab. It is also a key of allItems, so
    // switching tabs re-reads storage.
    var tab by remember { mutableIntStateOf(0) }
    var alertsOnly by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Only changes to this counter matter: incrementing it invalidates the allItems cache after an
    // import or a clear.
    var reloadKey by remember { mutableIntStateOf(0) }
    var showClearDialog by remember { mutableStateOf(false) }
    // Kept as a MutableState object, and not only as a delegate, because the object itself is
    // passed to the bank row content. A non-null value opens the preview dialog.
    val selectedItemState = remember { mutableStateOf<xin.coren.yipharm.data.BankQuestionItem?>(null) }
    var selectedItem by selectedItemState
    // OpenDocument delivers null when the user cancels the picker, and that case returns without
    // any message.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching {
            // A null input stream becomes an empty string, so the import is still attempted and
            // any failure is reported through the same onFailure path. use closes the reader even
            // if reading throws.
            val text = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            // getOrThrow turns a failed Result into an exception, so runCatching routes it to
            // onFailure. On success, the stats object feeds the message below.
            QuestionBankManager.importFromJson(app.gmStorage, text ?: "").getOrThrow()
        }
            .onSuccess { stats ->
                reloadKey++
                app.studyEngine.reloadQuestionBankInWebView()
                // By this point reloadKey has been bumped and the engine has been asked to reload.
                // The conflict count picks the wording: imported 5, total 120, conflicts 2 gives
                // the longer text with the conflict count, while 0 conflicts leaves it out.
                onShowMessage(
                    if (stats.conflicts > 0) "已导入 ${stats.imported} 题，共 ${stats.total} 题（冲突 ${stats.conflicts} 题）"
                    else "已导入 ${stats.imported} 题，当前题库共 ${stats.total} 题"
                )
            }
            .onFailure { onShowMessage("导入失败：${it.message ?: "请检查 JSON 格式"}") }
    }
    // CreateDocument asks the user for a JSON target file. A null uri means the user cancelled,
    // and nothing is reported.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching {
            // The bank is serialized before the output stream is opened, so an exception from
            // exportJson also lands in onFailure.
            val json = QuestionBankManager.exportJson(app.gmStorage)
            // openOutputStream can return null. The elvis then calls error(), which throws an
            // IllegalStateException whose message appears after the failure prefix. On the normal
            // path, use closes the stream after writing the UTF-8 bytes.
            context.contentResolver.openOutputStream(uri)?.use { output ->
                output.write(json.toByteArray(Charsets.UTF_8))
            } ?: error("无法写入目标文件")
        }.onSuccess {
            onShowMessage("题库已导出")
        }.onFailure {
            // Falls back to a generic text when the exception carries no message.
            onShowMessage("导出失败：${it.message ?: "未知错误"}")
        }
    }
    // Storage is read during composition, but only when tab or reloadKey changes. Recompositions
    // caused by typing, log updates or dialog flags reuse the cached list.
    val allItems = remember(tab, reloadKey) {
        QuestionBankManager.loadItems(app.gmStorage)
    }
    // Matching is case-insensitive over title, section and exam. A blank query (empty or
    // whitespace only) returns the cached list unchanged. Example: the query "ab" matches a title
    // containing "AB".
    val items = remember(allItems, query) {
        if (query.isBlank()) allItems
        else allItems.filter {
            it.title.contains(query, ignoreCase = true) ||
                it.section.contains(query, ignoreCase = true) ||
                it.exam.contains(query, ignoreCase = true)
        }
    }
    Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
        IosLargeTitleHeader(title = "题库与日志") {
            // Header actions appear only on the log tab.
            if (tab == 0) {
                // The clear button is hidden while there are no logs, but the copy button stays
                // visible.
                if (logs.isNotEmpty()) {
                    IconButton(onClick = {
                        app.studyEngine.clearLogs()
                        onShowMessage("已清空运行日志")
                    }) {
                        Icon(Icons.Rounded.DeleteOutline, contentDescription = "清空日志", tint = colors.secondaryLabel)
                    }
                }
                // Copies at most the first 50 entries, in the order the logs list holds them. Each
                // entry becomes one line of the form [timestamp][level] title: detail. With no
                // logs the clip text is empty.
                IconButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val text = logs.take(50).joinToString("\n") { "[${it.timestamp}][${it.level}] ${it.title}: ${it.detail}" }
                    clipboard.setPrimaryClip(ClipData.newPlainText("yipharm_logs", text))
                    onShowMessage("已复制脱敏运行日志")
                }) {
                    Icon(Icons.Rounded.ContentCopy, contentDescription = "复制日志", tint = colors.primary)
                }
            }
        }
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Tapping a segment writes its index into tab, which switches the body below and
            // refreshes allItems.
            IosSegmentedControl(listOf("运行日志", "本地题库"), tab, { tab = it })
            Spacer(Modifier.height(12.dp))
        }
        if (tab == 0) {
            // The alert filter runs on the full log list at each recomposition, and the count
            // shown next to it reflects the filtered list.
            val visibleLogs = if (alertsOnly) logs.filter { it.level == LogLevel.ALERT } else logs
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("共 ${visibleLogs.size} 条记录", color = colors.secondaryLabel, fontSize = 12.sp)
                    TextButton(onClick = { alertsOnly = !alertsOnly }) {
                        Text(if (alertsOnly) "查看全部日志" else "仅看异常告警")
                    }
                }
            }
            // The same empty text appears whether no logs exist at all or none of them are alerts.
            if (visibleLogs.isEmpty()) {
                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("暂无运行日志", color = colors.secondaryLabel)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Because the when is used as a value, it must cover every LogLevel. Each
                    // level maps to a badge label and a 12% alpha tint of its colour.
                    items(visibleLogs) { log ->
                        val (text, color) = when (log.level) {
                            LogLevel.SUCCESS -> "成功" to colors.green.copy(alpha = 0.12f)
                            LogLevel.WARN -> "提示" to colors.orange.copy(alpha = 0.12f)
                            LogLevel.ALERT -> "告警" to colors.red.copy(alpha = 0.12f)
                            LogLevel.INFO -> "信息" to colors.primary.copy(alpha = 0.12f)
                        }
                        IosGroupedCard {
                            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    IosBadge(text, color)
                                    Text(log.timestamp, color = colors.secondaryLabel, fontSize = 12.sp)
                                }
                                Text(log.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = colors.label)
                                Text(log.detail, fontSize = 12.sp, color = colors.secondaryLabel, lineHeight = 18.sp)
                            }
                        }
                    }
                    // Adds a trailing spacer so the last card does not sit against the bottom
                    // edge.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        } else {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                IosGroupedCard {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Only confirmed questions with an answer and at least two options can be practised
                        val readyCount = remember(allItems) {
                            allItems.count { it.status == "confirmed" && it.answer.isNotBlank() && it.options.size >= 2 }
                        }
                        // Shows the total next to the practicable count, for example 120 items of
                        // which 80 are ready.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("答题通道", color = colors.label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text(
                                "共 ${allItems.size} 题（可刷 $readyCount 题）",
                                color = colors.secondaryLabel,
                                fontSize = 12.sp
                            )
                        }
                        // The selected index comes from the order of AnswerChannelMode.entries,
                        // and indexOf yields -1 if the stored mode is absent. A tap maps the index
                        // back to an entry and launches settingsScreenSetChannelMode in the
                        // composition-bound scope, which is cancelled when the screen leaves
                        // composition. The control only moves once settingsState emits the new
                        // mode.
                        IosSegmentedControl(
                            items = AnswerChannelMode.entries.map { it.label },
                            selectedIndex = AnswerChannelMode.entries.indexOf(settings.answerChannelMode),
                            onSelect = { index ->
                                val mode = AnswerChannelMode.entries[index]
                                scope.launch { settingsScreenSetChannelMode(app, mode) }
                            }
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            OutlinedButton(
                                onClick = { openLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) },
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                                content = {
                                    Text("导入", fontSize = 13.sp, maxLines = 1, softWrap = false)
                                }
                            )
                            // Export and clear are both disabled while allItems is empty; the
                            // export offers a fixed default file name.
                            OutlinedButton(
                                onClick = { exportLauncher.launch("yipharm_question_bank.json") },
                                modifier = Modifier.weight(1f),
                                enabled = allItems.isNotEmpty(),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                                content = {
                                    Text("导出", fontSize = 13.sp, maxLines = 1, softWrap = false)
                                }
                            )
                            OutlinedButton(
                                onClick = { showClearDialog = true },
                                modifier = Modifier.weight(1f),
                                enabled = allItems.isNotEmpty(),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                                content = {
                                    Text("清空", fontSize = 13.sp, maxLines = 1, softWrap = false)
                                }
                            )
                        }
                        // readyCount gates the quiz: with zero ready items the button only shows a
                        // notice and never calls onOpenQuiz.
                        IosPrimaryButton(
                            text = if (readyCount > 0) "开始刷题（$readyCount 题）" else "开始刷题",
                            onClick = {
                                if (readyCount == 0) {
                                    onShowMessage("暂无已确认正确答案的题目可供刷题")
                                } else {
                                    onOpenQuiz()
                                }
                            }
                        )
                    }
                }
                // Each keystroke updates query, which re-runs only the in-memory filter keyed on
                // it.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("搜索章节、考试或题目") },
                    singleLine = true
                )
            }
            Spacer(Modifier.height(10.dp))
            // There are two empty states: an empty bank, and a non-empty bank where no item
            // matches the search.
            if (items.isEmpty()) {
                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (allItems.isEmpty()) "本地题库暂无记录" else "未找到匹配题目",
                        color = colors.secondaryLabel,
                        fontSize = 13.sp
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are built per index from the filtered list. The selection state holder
                    // is handed to the row content; no other code here sets it to a non-null
                    // value, so the preview dialog opens only through it.
                    items(items.size) { BankAndLogItemContent(items, selectedItemState).invoke(this, it) }
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
        // Confirming clears storage, asks the engine to reload, and bumps reloadKey so allItems is
        // re-read from the cleared storage. The dialog then closes and a message confirms the
        // clear.
        if (showClearDialog) {
            AlertDialog(
                onDismissRequest = { showClearDialog = false },
                title = { Text("清空本地题库？") },
                text = { Text("清空后题库、冲突和答题策略记录都会被删除，且不可撤销。") },
                confirmButton = {
                    TextButton(onClick = {
                        QuestionBankManager.clear(app.gmStorage)
                        app.studyEngine.reloadQuestionBankInWebView()
                        reloadKey++
                        showClearDialog = false
                        onShowMessage("已清空本地题库")
                    }) {
                        Text("确认清空", color = colors.red)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showClearDialog = false }) { Text("取消") }
                }
            )
        }
        // The preview exists only while selectedItem is non-null, and both closing paths reset it
        // to null. The type is matched case-insensitively, and anything other than multiple or
        // judge, including a blank type, is labelled as single choice.
        selectedItem?.let { item ->
            val typeText = when (item.type.lowercase()) {
                "multiple" -> "多选题"
                "judge" -> "判断题"
                else -> "单选题"
            }
            // The first matching branch wins. Example: status "confirmed" with a blank answer but
            // one excluded option falls through to the orange "excluded" label. A conflict is only
            // shown if the item is not already a confirmed item with an answer.
            val statusLabel = when {
                item.status == "confirmed" && item.answer.isNotBlank() -> "已确认答案" to colors.green
                item.status == "conflict" -> "存在冲突" to colors.red
                item.wrongAnswers.isNotEmpty() -> "已排除错项" to colors.orange
                else -> "待确认" to colors.secondaryLabel
            }
            // The answer is treated as a string of option letters, so "AC" becomes {'A','C'}.
            // Items that are not confirmed get an empty set, so nothing is marked correct even if
            // answer text exists.
            val correctOptions = if (item.status == "confirmed") item.answer.toSet() else emptySet<Char>()
            AlertDialog(
                onDismissRequest = { selectedItem = null },
                title = {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("题目预览", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            IosBadge(typeText, colors.primary)
                            IosBadge(statusLabel.first, statusLabel.second)
                        }
                    }
                },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The context line picks, in order: section · exam, section alone, exam
                        // alone, then a fixed fallback. Example: a blank section with exam "X"
                        // shows "X", and both blank show the fallback.
                        Text(
                            item.section.takeIf { it.isNotBlank() }
                                ?.let { section -> item.exam.takeIf { it.isNotBlank() }?.let { "$section · $it" } ?: section }
                                ?: item.exam.ifBlank { "执业药师题库" },
                            color = colors.secondaryLabel,
                            fontSize = 12.sp
                        )
                        Text(
                            item.title,
                            color = colors.label,
                            fontSize = 15.sp,
                            lineHeight = 22.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // The option block is skipped entirely for items with no options.
                        if (item.options.isNotEmpty()) {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                item.options.forEach { (key, text) ->
                                    val isCorrect = key.firstOrNull()?.let { it in correctOptions } == true
                                    // A correct mark overrides exclusion. Exclusion needs the
                                    // whole key to equal an entry of wrongAnswers.
                                    val isWrong = !isCorrect && item.wrongAnswers.any { it == key }
                                    val bg = when {
                                        isCorrect -> colors.green.copy(alpha = 0.14f)
                                        isWrong -> colors.red.copy(alpha = 0.10f)
                                        else -> colors.background
                                    }
                                    val textColor = when {
                                        isCorrect -> colors.green
                                        isWrong -> colors.red
                                        else -> colors.label
                                    }
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(bg)
                                            .padding(horizontal = 10.dp, vertical = 8.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = "$key. $text",
                                            color = textColor,
                                            fontSize = 13.sp,
                                            lineHeight = 18.sp,
                                            modifier = Modifier.weight(1f)
                                        )
                                        // Plain options get no trailing marker. The when is a
                                        // statement here, so it needs no else branch.
                                        when {
                                            isCorrect -> Text(" ✓", color = colors.green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                            isWrong -> Text(" ✗ 已排除", color = colors.red, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                                        }
                                    }
                                }
                            }
                        }
                        // Same precedence as the status badge, minus the conflict case. The colour
                        // depends only on status, so any confirmed item is shown in green and
                        // every other status in orange.
                        Text(
                            when {
                                item.status == "confirmed" && item.answer.isNotBlank() -> "正确答案：${item.answer}"
                                item.wrongAnswers.isNotEmpty() -> "已累计排除错误答案：${item.wrongAnswers.joinToString("、")}"
                                else -> "暂无已确认答案"
                            },
                            color = if (item.status == "confirmed") colors.green else colors.orange,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = { selectedItem = null }) { Text("关闭") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val text = buildString {
                            // Builds plain text with the title, one line per option, and the
                            // answer only under the same condition as the green answer line.
                            append(item.title)
                            append('\n')
                            item.options.forEach { (key, text) ->
                                append("$key. $text")
                                append('\n')
                            }
                            // When no answer is appended, the final trim removes the newline left
                            // by the last option.
                            if (item.status == "confirmed" && item.answer.isNotBlank()) {
                                append("答案：${item.answer}")
                            }
                        }.trim()
                        clipboard.setPrimaryClip(ClipData.newPlainText("yipharm_question", text))
                        onShowMessage("已复制题目")
                    }) { Text("复制题目") }
                }
            )
        }
    }
}
