/*
 * Shows a feedback page with a form that sends text and a diagnostics flag through FeedbackClient,
 * and a list of the user's earlier feedback with any replies. All screen state is remembered
 * Compose state inside FeedbackScreen. loadFeedbacks and the send button each launch coroutines on
 * the composition scope and write their results back into that state. Each successful list fetch,
 * run on entry and from the refresh button, can move the stored read, latest-reply and
 * notified-reply timestamps in app.preferences forward, never backwards. The diagnostics dialog is
 * driven by one nullable string: building the text opens it, and setting it to null closes it.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.FeedbackClient
import xin.coren.yipharm.network.FeedbackItem
import xin.coren.yipharm.ui.components.IosGroupedCard
import xin.coren.yipharm.ui.components.IosNavigationBar
import xin.coren.yipharm.ui.components.IosPrimaryButton
import xin.coren.yipharm.ui.components.IosRowItem
import xin.coren.yipharm.ui.components.IosSwitch
import xin.coren.yipharm.ui.theme.LocalIosColors

/**
 * 问题反馈页面
 * 用户可以提交反馈（正文 + 可选诊断信息），查看自己的反馈及回复。
 * 页面入场时自动拉取最新列表，并更新已读时间戳。
 */
@Composable
fun FeedbackScreen(
    app: YiPharmApp,               // 应用入口，提供偏好设置存储
    onBack: () -> Unit,            // 返回
    onShowMessage: (String) -> Unit // 显示提示消息
) {
    val colors = LocalIosColors.current
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when FeedbackScreen leaves composition, so
    // a pending fetch or send stops without writing its results into the state below.
    val scope = rememberCoroutineScope()
    // 收集设置，获取云端地址等信息
    val settings by app.preferences.settingsState.collectAsState()
    // 日期格式器：显示为"月-日 时:分"，用于反馈时间戳展示
    val dateFormatter = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }

    // 反馈正文输入框内容
    var feedbackText by remember { mutableStateOf("") }
    // 是否附带诊断信息
    var includeDiagnostics by remember { mutableStateOf(true) }
    // 正在发送反馈
    var isSending by remember { mutableStateOf(false) }
    // 反馈列表是否正在加载
    var isLoadingList by remember { mutableStateOf(true) }
    // 用户自己的反馈列表
    var items by remember { mutableStateOf<List<FeedbackItem>>(emptyList()) }
    // 诊断信息预览弹窗的文本
    var diagnosticsPreview by remember { mutableStateOf<String?>(null) }

    // 加载反馈列表：调用 API，成功后更新已读时间戳
    fun loadFeedbacks() {
        // Each call starts a new coroutine. The refresh button is disabled while isLoadingList is
        // true, so that button cannot start a second fetch while one is running.
        scope.launch {
            isLoadingList = true
            // cloudBaseUrl is read from the collected settings when the call runs. On success the
            // result destructures into the feedback list and the newest reply timestamp.
            FeedbackClient.fetchFeedbackList(context, app, settings.cloudBaseUrl)
                .onSuccess { (list, latestReply) ->
                    items = list
                    // Compares against the stored preferences snapshot from current(), not the
                    // collected settings state.
                    val latestSettings = app.preferences.current()
                    // 已读时间取原已读时间、已记录的最新回复时间与本次最新回复时间中的最大值
                    val readAt = maxOf(
                        latestSettings.feedbackLastReadAtMs,
                        maxOf(latestSettings.feedbackLatestReplyAtMs, latestReply)
                    )
                    // Writes only when a value would advance. For example, with stored lastRead
                    // 100, stored latestReply 200 and fetched latestReply 150, readAt is 200 >
                    // 100, so it writes. If all three are 200, nothing is written.
                    if (readAt > latestSettings.feedbackLastReadAtMs || latestReply > latestSettings.feedbackLatestReplyAtMs) {
                        // Inside update each reply field takes the max with its own current value,
                        // so feedbackLatestReplyAtMs and feedbackNotifiedReplyAtMs are never
                        // lowered by an older fetched timestamp.
                        app.preferences.update {
                            // 同时更新已读时间和最新回复时间戳
                            it.copy(
                                feedbackLastReadAtMs = readAt,
                                feedbackLatestReplyAtMs = maxOf(it.feedbackLatestReplyAtMs, latestReply),
                                feedbackNotifiedReplyAtMs = maxOf(it.feedbackNotifiedReplyAtMs, latestReply)
                            )
                        }
                    }
                }
                .onFailure { onShowMessage(it.message ?: "获取反馈记录失败") }
            // Runs after either branch, so the spinner clears and the refresh button is enabled
            // again on failure as well as success.
            isLoadingList = false
        }
    }

    // 每次页面入场自动加载反馈列表
    LaunchedEffect(Unit) {
        // The fetch runs in the remembered scope rather than in this effect's own coroutine,
        // because loadFeedbacks only launches and returns at once.
        loadFeedbacks()
    }

    // The navigation bar stays fixed at the top while only the LazyColumn below it scrolls.
    Column(
        // 全屏占据，背景设为系统默认背景色
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
    ) {
        // 顶部导航栏：返回按钮 + 标题"问题反馈" + 刷新按钮
        IosNavigationBar(
            title = "问题反馈",
            onBack = onBack,
            actions = {
                IconButton(
                    onClick = { loadFeedbacks() },
                    enabled = !isLoadingList && !isSending
                ) {
                    Icon(Icons.Rounded.Refresh, "刷新", tint = colors.primary)
                }
            }
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // 顶部留白
            item { Spacer(modifier = Modifier.height(4.dp)) }

            // 反馈输入区：输入框 + 诊断信息开关 + 发送按钮
            item {
                IosGroupedCard(header = "提交问题或建议") {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The text is cleared only after a successful send, so a failed send
                        // leaves it in place for another try.
                        OutlinedTextField(
                            value = feedbackText,
                            onValueChange = { feedbackText = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("反馈内容") },
                            maxLines = 6,
                            minLines = 3
                        )
                        // The switch starts on, because includeDiagnostics is initialised to true.
                        // Its value is passed to submitFeedback at send time.
                        IosRowItem(
                            title = "附带脱敏诊断信息",
                            subtitle = "不含密码、Token 或 API Key",
                            trailing = {
                                IosSwitch(
                                    checked = includeDiagnostics,
                                    onCheckedChange = { includeDiagnostics = it }
                                )
                            }
                        )
                        // When the switch is off, the preview button is hidden. The preview text
                        // is built synchronously in the click handler from the current settings,
                        // and assigning it opens the dialog at the bottom of this function.
                        if (includeDiagnostics) {
                            // 点击后弹出诊断信息预览对话框
                            TextButton(
                                onClick = {
                                    diagnosticsPreview = FeedbackClient.buildSanitizedDiagnostics(
                                        context,
                                        app,
                                        settings
                                    )
                                }
                            ) { Text("查看诊断信息") }
                        }
                        // Disabling the button while isSending is true blocks a second tap until
                        // the send coroutine clears the flag.
                        IosPrimaryButton(
                            text = if (isSending) "正在发送..." else "发送反馈",
                            enabled = !isSending,
                            onClick = {
                                if (feedbackText.isBlank()) {
                                    onShowMessage("请输入反馈内容")
                                    // Whitespace-only text counts as blank. Nothing is sent and
                                    // isSending stays false. Text that passes the check is sent as
                                    // typed, without trimming.
                                    return@IosPrimaryButton
                                }
                                isSending = true
                                scope.launch {
                                    // Passes settings, text and switch state as they are at the
                                    // moment of the tap.
                                    FeedbackClient.submitFeedback(
                                        context,
                                        app,
                                        settings,
                                        feedbackText,
                                        includeDiagnostics
                                    )
                                        .onSuccess { newItem ->
                                            // 发送成功：清空输入，把新反馈放到列表顶部
                                            feedbackText = ""
                                            // The returned item is put at the top without a
                                            // refetch, once, even if a list fetched meanwhile holds it.
                                            // The list is ordered newest first.
                                            items = listOf(newItem) + items.filterNot { it.id == newItem.id }
                                            // Shown only after the list and input have been
                                            // updated.
                                            onShowMessage("反馈已提交，感谢你的建议")
                                        }
                                        .onFailure {
                                            // Falls back to a fixed message when the failure has
                                            // no message of its own.
                                            onShowMessage(it.message ?: "反馈提交失败")
                                        }
                                    // Reached after both success and failure, which re-enables the
                                    // send and refresh buttons.
                                    isSending = false
                                }
                            }
                        )
                    }
                }
            }

            // 反馈列表标题栏：显示"我的反馈与回复"文字 + 右侧加载指示器
            item {
                // The label stays on the left and the optional spinner is pushed to the right
                // edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "我的反馈与回复",
                        color = colors.secondaryLabel,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // The spinner appears during every load. Any existing cards stay visible below
                    // it until the new list replaces them.
                    if (isLoadingList) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = colors.primary,
                            strokeWidth = 2.dp
                        )
                    }
                }
            }

            // 如果加载完成且列表为空，显示空状态文字；否则渲染反馈列表
            if (!isLoadingList && items.isEmpty()) { item { EmptyState("暂无反馈记录") } } else {
                // Keys must be unique in a LazyColumn, which is why the submit path removes any
                // entry with the new item's id before prepending it. While the first load runs,
                // this branch gets an empty list, so neither cards nor the empty placeholder
                // appear.
                items(items, key = { it.id }) { item ->
                    // 反馈卡片：包含用户原始留言和作者回复两部分
                    IosGroupedCard(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // 用户原始留言（左对齐，浅色背景气泡）
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                // The 2dp top padding inside the 16dp size sits the icon roughly
                                // on the first text line, since the row aligns to the top.
                                Icon(Icons.AutoMirrored.Rounded.Chat, null, tint = colors.primary, modifier = Modifier.size(16.dp).padding(top = 2.dp))
                                Spacer(Modifier.width(8.dp))
                                // weight(1f) gives the bubble all row width left after the 16dp
                                // icon and 8dp gap.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(colors.primary.copy(alpha = 0.10f))
                                        .padding(8.dp)
                                ) {
                                    Text(item.content, fontSize = 13.sp, lineHeight = 18.sp)
                                }
                            }
                            // 作者回复（如果有回复才显示，灰色边框气泡）
                            if (item.adminReply.isNotBlank()) {
                                Row(modifier = Modifier.fillMaxWidth()) {
                                    // Indents the reply 28dp, a little past the 24dp taken by the
                                    // chat icon and its gap, so the reply sits under the user's
                                    // bubble.
                                    Spacer(Modifier.width(28.dp))
                                    Column(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clip(RoundedCornerShape(8.dp))
                                            .border(1.dp, colors.separator, RoundedCornerShape(8.dp))
                                            .background(colors.background)
                                            .padding(8.dp),
                                        verticalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        // The weighted spacer pushes the reply time to the right
                                        // end of this header row.
                                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Rounded.Person, null, tint = colors.green, modifier = Modifier.size(13.dp))
                                            Spacer(Modifier.width(4.dp))
                                            Text("作者回复", color = colors.green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                            Spacer(Modifier.weight(1f))
                                            if (item.repliedAt > 0) {
                                                // repliedAt is epoch milliseconds (0 means none),
                                                // shown in the device time zone without a year. The
                                                // shared SimpleDateFormat is only used here during
                                                // composition.
                                                Text(dateFormatter.format(Date(item.repliedAt)), color = colors.secondaryLabel, fontSize = 11.sp)
                                            }
                                        }
                                        // Plain text with no line limit, so long replies grow the
                                        // card.
                                        Text(item.adminReply, fontSize = 13.sp, lineHeight = 17.sp)
                                    }
                                }
                            }
                            // 提交时间显示在卡片右下角
                            if (item.createdAt > 0) {
                                // createdAt follows the same rule: epoch milliseconds, 0 means none.
                                Text(
                                    text = dateFormatter.format(Date(item.createdAt)),
                                    modifier = Modifier.fillMaxWidth(),
                                    textAlign = TextAlign.End,
                                    color = colors.secondaryLabel,
                                    fontSize = 10.sp
                                )
                            }
                        }
                    }
                }
            }

            // 底部留白
            item { Box(modifier = Modifier.fillMaxWidth().height(24.dp)) }
        }
    }

    // 诊断信息预览弹窗：可滚动展示完整的脱敏诊断文本
    diagnosticsPreview?.let { preview ->
        AlertDialog(
            onDismissRequest = { diagnosticsPreview = null },
            confirmButton = { TextButton(onClick = { diagnosticsPreview = null }) { Text("确定") } },
            title = { Text("诊断信息") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Wrapped in a vertically scrolling column so long diagnostics text stays
                    // inside the dialog instead of overflowing it.
                    Text(preview, fontSize = 12.sp, lineHeight = 17.sp)
                }
            }
        )
    }
}

/** 空状态：居中的次要标签文字（与 BankAndLogScreen 的空状态一致）。 */
@Composable
private fun EmptyState(text: String) {
    // Full width with 32dp vertical padding, so the message is centred horizontally in a fixed
    // band under the list header.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = LocalIosColors.current.secondaryLabel, fontSize = 13.sp)
    }
}
