package xin.coren.yipharm.ui.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.FactCheck
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.ranges.coerceIn
import kotlinx.coroutines.launch
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.service.singleTaskLabel
import xin.coren.yipharm.service.singleTaskToPhase
import xin.coren.yipharm.ui.components.IosBadge
import xin.coren.yipharm.ui.components.IosGroupedCard
import xin.coren.yipharm.ui.components.IosPrimaryButton
import xin.coren.yipharm.ui.components.IosRowItem
import xin.coren.yipharm.ui.components.IosSwitch
import xin.coren.yipharm.ui.theme.LocalIosColors

// 学习阶段（键 -> 显示名），顺序即全能托管的推进顺序
private val ALL_PHASES = listOf(
    "specialized-video" to "专业视频",
    "public-video" to "公需视频",
    "public-article" to "公需文章",
    "specialized-exam" to "专业考试",
    "public-exam" to "公需考试",
)

@Composable
fun HomeScreen(
    app: YiPharmApp,
    onNavigateLogin: () -> Unit,
    onNavigateCredit: () -> Unit,
    onNavigateStudyYear: () -> Unit,
    onOpenStudyTab: (String?) -> Unit,
    onShowMessage: (String) -> Unit,
) {
    val colors = LocalIosColors.current
    val settings by app.preferences.settingsState.collectAsState()
    val runtime by app.studyEngine.state.collectAsState()
    val availableYears by app.studyEngine.availableYears.collectAsState()
    val switchingYear by app.studyEngine.switchingYear.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val locked = runtime.isAnyTaskRunning || switchingYear != null

    // 权限状态感知
    var notifPermGranted by remember { mutableStateOf(checkNotificationPermission(context)) }
    var batteryOptimizationIgnored by remember { mutableStateOf(checkBatteryIgnored(context)) }
    var overlayPermGranted by remember { mutableStateOf(Settings.canDrawOverlays(context)) }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                notifPermGranted = checkNotificationPermission(context)
                batteryOptimizationIgnored = checkBatteryIgnored(context)
                overlayPermGranted = Settings.canDrawOverlays(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    LaunchedEffect(settings.authToken, settings.userName) {
        if (settings.userName.isNotBlank() || settings.authToken.isNotBlank()) {
            app.studyEngine.refreshStudyYears()
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        // ── 顶部状态标签 ──
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "四川省执业药师继续教育 · 主平台",
                    color = colors.secondaryLabel,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                IosBadge(
                    text = when {
                        runtime.allInOneEnabled -> "全能托管中"
                        runtime.activeSingleTask.isNotBlank() -> "专项任务中"
                        runtime.isServiceForeground -> "后台保活"
                        else -> "待命"
                    },
                    tint = if (runtime.isAnyTaskRunning) colors.green else colors.primary,
                )
            }
        }

        item {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // ── 用户账号信息组 ──
                IosGroupedCard {
                    val hasLogin = settings.userName.isNotBlank()
                    IosRowItem(
                        title = if (hasLogin) settings.userName else "未登录学员账号",
                        subtitle = if (hasLogin) "当前年度：${settings.selectedYear.ifBlank { "未选择" }}${if (locked) "（学习中已锁定）" else ""}" else "点击登录账号",
                        icon = Icons.Rounded.Person,
                        iconTint = if (hasLogin) colors.green else colors.orange,
                        actionText = if (locked) "锁定" else if (hasLogin) "切换" else "登录",
                        chevron = !locked,
                        showDivider = false,
                        onClick = {
                            if (locked) onShowMessage("当前正在自动学习中，请先停止托管再切换账号")
                            else onNavigateLogin()
                        },
                    )

                    // 年度 Chips
                    if (availableYears.isNotEmpty()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp, top = 0.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            availableYears.forEach { year ->
                                val selected = year == settings.selectedYear
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(
                                            if (selected) colors.primary else if (locked) colors.tertiaryFill.copy(alpha = 0.5f) else colors.tertiaryFill
                                        )
                                        .clickable {
                                            if (locked) {
                                                onShowMessage("当前正在自动学习中，请先停止托管再切换年度")
                                            } else {
                                                app.studyEngine.switchStudyYear(year, { onShowMessage("已切换学习年度至 $year") }, { onShowMessage(it) })
                                            }
                                        }
                                        .padding(horizontal = 14.dp, vertical = 6.dp),
                                ) {
                                    Text(
                                        text = "${year}年度",
                                        color = if (selected) Color.White else if (locked) colors.secondaryLabel else colors.label,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                        }
                    }
                }

                // ── 一键托管组 ──
                IosGroupedCard(header = "一键全能托管") {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = runtime.activeTitle.ifBlank { runtime.summary },
                                    color = colors.label,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                val progressText = when {
                                    runtime.hasVideo && runtime.videoDuration > 0 -> {
                                        val p = ((runtime.videoCurrentTime / runtime.videoDuration) * 100).toInt().coerceIn(0, 100)
                                        "播放进度 $p% · ${runtime.playbackRate.toInt()}x"
                                    }
                                    runtime.activeSingleTask.isNotBlank() -> "专项运行中：${singleTaskLabel(runtime.activeSingleTask)}"
                                    runtime.allInOneEnabled -> "全能托管运行中"
                                    else -> ""
                                }
                                if (progressText.isNotBlank()) {
                                    Spacer(Modifier.height(3.dp))
                                    Text(
                                        text = progressText,
                                        color = colors.secondaryLabel,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(12.dp))

                        // 学习阶段串联进度条
                        val phaseKey = when {
                            runtime.allInOneEnabled -> runtime.allInOnePhase
                            runtime.activeSingleTask.isNotBlank() -> singleTaskToPhase(runtime.activeSingleTask)
                            else -> ""
                        }
                        val phaseIndex = ALL_PHASES.indexOfFirst { it.first == phaseKey }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            ALL_PHASES.forEachIndexed { index, (_, label) ->
                                val isActive = index == phaseIndex
                                val isDone = (runtime.allInOneEnabled && phaseIndex > index)
                                Column(
                                    modifier = Modifier.weight(1f),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Top,
                                ) {
                                    // 小进度条
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(5.dp)
                                            .clip(RoundedCornerShape(3.dp))
                                            .background(
                                                when {
                                                    isDone -> colors.green
                                                    isActive -> colors.primary
                                                    else -> colors.tertiaryFill
                                                }
                                            )
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = label,
                                        color = when {
                                            isActive -> colors.primary
                                            else -> colors.secondaryLabel
                                        },
                                        fontSize = 10.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }

                        // 视频播放时间进度条
                        if (runtime.hasVideo && runtime.videoDuration > 0) {
                            Spacer(Modifier.height(10.dp))
                            LinearProgressIndicator(
                                progress = { (runtime.videoCurrentTime / runtime.videoDuration).toFloat().coerceIn(0f, 1f) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(2.dp)),
                                color = colors.primary,
                                trackColor = colors.tertiaryFill,
                            )
                        }

                        Spacer(Modifier.height(14.dp))

                        val btnText = when {
                            runtime.allInOneEnabled -> "停止全能托管"
                            runtime.activeSingleTask.isNotBlank() -> "停止专项任务（${singleTaskLabel(runtime.activeSingleTask)}）"
                            else -> "一键全自动刷课（含考试）"
                        }
                        val buttonTint = if (runtime.isAnyTaskRunning) colors.red else colors.primary
                        IosPrimaryButton(
                            text = btnText,
                            onClick = {
                                if (runtime.isAnyTaskRunning) {
                                    app.studyEngine.stopActiveTask()
                                    onShowMessage("已停止当前后台任务")
                                } else if (settings.userName.isBlank()) {
                                    onShowMessage("请先登录学员账号")
                                    onNavigateLogin()
                                } else {
                                    if (app.studyEngine.startAllInOne()) {
                                        onShowMessage("已在后台开启全能托管")
                                    } else {
                                        onShowMessage("请先停止当前专项任务")
                                    }
                                }
                            },
                            tintColor = buttonTint,
                        )

                        Spacer(Modifier.height(12.dp))

                        // 视频倍速滑块
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "视频倍速 ${settings.playbackRate.toInt()}x",
                                color = colors.label,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            Spacer(Modifier.width(12.dp))
                            Slider(
                                value = settings.playbackRate,
                                onValueChange = { app.studyEngine.setPlaybackRate(it) },
                                valueRange = 1f..16f,
                                steps = 14,
                                modifier = Modifier.weight(1f),
                            )
                        }

                        // 视频自动静音开关
                        IosRowItem(
                            title = "视频自动静音",
                            trailing = {
                                IosSwitch(
                                    checked = settings.muteVideo,
                                    onCheckedChange = { checked ->
                                        scope.launch { setMuteVideo(app, checked) }
                                    },
                                )
                            },
                        )
                    }
                }

                // ── 继续教育常用业务组 ──
                IosGroupedCard(header = "继续教育常用业务") {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            PortalTile(
                                title = "继续教育报名",
                                subtitle = if (locked) "学习中已锁定" else "年度报名与选机构",
                                icon = Icons.Rounded.EditNote,
                                tint = colors.primary,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    if (locked) {
                                        onShowMessage("自动学习中已锁定页面跳转，请先停止托管")
                                    } else {
                                        onOpenStudyTab("https://sclpa.mtnet.com.cn/user/coursetype")
                                    }
                                },
                            )
                            PortalTile(
                                title = "选择学习年度",
                                subtitle = if (locked) "学习中已锁定" else "切换学习年度",
                                icon = Icons.Rounded.CalendarMonth,
                                tint = Color(0xFF5856D6),
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    if (locked) {
                                        onShowMessage("自动学习中已锁定年度切换，请先停止托管")
                                    } else {
                                        onNavigateStudyYear()
                                    }
                                },
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            PortalTile(
                                title = "学时学分查询",
                                subtitle = "查看成绩与下载PDF",
                                icon = Icons.AutoMirrored.Rounded.FactCheck,
                                tint = colors.green,
                                modifier = Modifier.weight(1f),
                                onClick = { onNavigateCredit() },
                            )
                            PortalTile(
                                title = "查看学习实况",
                                subtitle = "打开内嵌学习网页",
                                icon = Icons.Rounded.School,
                                tint = colors.orange,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    if (locked) {
                                        onOpenStudyTab(null)
                                    } else {
                                        val selectedYear = settings.selectedYear
                                        if (selectedYear.isNotBlank()) {
                                            scope.launch { openLearnUrl(app, selectedYear, onOpenStudyTab) }
                                        } else {
                                            onOpenStudyTab("https://sclpa.mtnet.com.cn/index")
                                        }
                                    }
                                },
                            )
                        }
                    }
                }

                // ── 专项后台任务组 ──
                IosGroupedCard(header = "专项后台任务") {
                    val tasks = listOf(
                        Triple("specialized", "专业课视频", Icons.Rounded.VideoLibrary),
                        Triple("public-video", "公需课视频", Icons.Rounded.PlayArrow),
                        Triple("public-article", "公需课文章", Icons.Rounded.Description),
                        Triple("specialized-exam", "专业课 AI 考试", Icons.Rounded.AutoAwesome),
                        Triple("public-exam", "公需课 AI 考试", Icons.Rounded.AutoAwesome),
                    )
                    tasks.forEachIndexed { index, (task, title, icon) ->
                        val backgroundRunning = runtime.activeSingleTask == task
                        val disabled = runtime.allInOneEnabled || ((runtime.activeSingleTask.isNotBlank() && !backgroundRunning) || switchingYear != null)
                        val tint = if (backgroundRunning) {
                            colors.green
                        } else if (task.endsWith("-exam")) {
                            colors.orange
                        } else {
                            colors.primary
                        }
                        val badgeText = when {
                            backgroundRunning -> "运行中"
                            disabled -> "已锁定"
                            else -> null
                        }
                        IosRowItem(
                            title = title,
                            subtitle = null,
                            icon = icon,
                            iconTint = tint,
                            actionText = badgeText,
                            chevron = !disabled && !backgroundRunning,
                            showDivider = index < tasks.lastIndex,
                            onClick = {
                                if (backgroundRunning) {
                                    app.studyEngine.stopActiveTask()
                                    onShowMessage("已停止：$title")
                                } else if (disabled) {
                                    onShowMessage("请先停止当前运行中的任务")
                                } else if (settings.userName.isBlank()) {
                                    onShowMessage("请先登录学员账号")
                                    onNavigateLogin()
                                } else {
                                    if (app.studyEngine.triggerSingleTask(task)) {
                                        onShowMessage("已在后台启动：$title")
                                    } else {
                                        onShowMessage("请先停止当前运行中的任务")
                                    }
                                }
                            },
                        )
                    }
                }

                // ── 后台保活诊断组 ──
                if (!notifPermGranted || !batteryOptimizationIgnored || !overlayPermGranted) {
                    IosGroupedCard(header = "后台保活体检") {
                        if (!notifPermGranted) {
                            IosRowItem(
                                title = "通知权限未开启",
                                subtitle = null,
                                icon = Icons.Rounded.Shield,
                                iconTint = colors.red,
                                actionText = "去开启",
                                chevron = true,
                                showDivider = !batteryOptimizationIgnored || !overlayPermGranted,
                                onClick = {
                                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                    }
                                    context.startActivity(intent)
                                },
                            )
                        }
                        if (!overlayPermGranted) {
                            IosRowItem(
                                title = "悬浮保活权限未开启",
                                subtitle = "退回桌面时保持后台推进",
                                icon = Icons.Rounded.Shield,
                                iconTint = colors.orange,
                                actionText = "去开启",
                                chevron = true,
                                showDivider = !batteryOptimizationIgnored,
                                onClick = {
                                    runCatching {
                                        context.startActivity(
                                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                                        )
                                    }
                                },
                            )
                        }
                        if (!batteryOptimizationIgnored) {
                            IosRowItem(
                                title = "电池优化白名单未加入",
                                subtitle = null,
                                icon = Icons.Rounded.CheckCircle,
                                iconTint = colors.orange,
                                actionText = "去设置",
                                chevron = true,
                                onClick = {
                                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                        data = Uri.parse("package:${context.packageName}")
                                    }
                                    val result = runCatching { context.startActivity(intent) }
                                    if (result.isFailure) {
                                        val fallbackResult = runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                                        if (fallbackResult.isFailure) {
                                            onShowMessage("请在系统设置中手动关闭电池优化")
                                        }
                                    }
                                },
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

@Composable
private fun PortalTile(
    title: String,
    subtitle: String,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalIosColors.current
    val haptic = LocalHapticFeedback.current
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    val bgColor by animateColorAsState(
        if (isPressed) colors.secondaryCard else colors.background,
        tween(durationMillis = 80),
        label = "portalTileBg",
    )
    val scale by animateFloatAsState(
        if (isPressed) 0.97f else 1f,
        spring(stiffness = 600f),
        label = "portalTileScale",
    )

    Column(
        modifier = modifier
            .scale(scale)
            .clip(RoundedCornerShape(14.dp))
            .background(bgColor)
            .clickable(interactionSource = interactionSource, indication = null) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            }
            .padding(14.dp),
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = title,
            color = colors.label,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = subtitle,
            color = colors.secondaryLabel,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun checkNotificationPermission(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    } else {
        true // Android 12 及以下默认允许
    }
}

private fun checkBatteryIgnored(context: Context): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
}
