/*
 * Hosts the whole app in one Compose tree. A bottom dock switches among four tab screens, and an
 * overlay value replaces the tab area with a full-screen page such as login or quiz. Two global
 * dialogs, one for a forced update and one for study anomalies, are drawn above the content. Every
 * screen receives the YiPharmApp container plus callbacks that mostly change local state (selected
 * tab, overlay page, tip messages), so navigation follows that state. The study engine's WebView
 * is parked in a tiny host view while tabs show, moved to an overlay host in onStop when a study
 * task is active, and reattached in onStart.
 */
package xin.coren.yipharm

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.LibraryBooks
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import xin.coren.yipharm.network.AppUpdateInfo
import xin.coren.yipharm.network.AppUpdater
import xin.coren.yipharm.ui.components.DockTabItem
import xin.coren.yipharm.ui.components.IosBottomDock
import xin.coren.yipharm.ui.screen.BankAndLogScreen
import xin.coren.yipharm.ui.screen.CreditScreen
import xin.coren.yipharm.ui.screen.FeedbackScreen
import xin.coren.yipharm.ui.screen.HomeScreen
import xin.coren.yipharm.ui.screen.LoginScreen
import xin.coren.yipharm.ui.screen.OnboardingScreen
import xin.coren.yipharm.ui.screen.QuizScreen
import xin.coren.yipharm.ui.screen.SettingsScreen
import xin.coren.yipharm.ui.screen.StudyWebViewScreen
import xin.coren.yipharm.ui.screen.StudyYearScreen
import xin.coren.yipharm.ui.theme.YiPharmTheme
import java.io.File

/**
 * The permission launcher is registered as a field initializer, which satisfies the Activity
 * Result API rule that registration happen before the activity reaches STARTED. Its result
 * callback is empty, so a denial changes nothing here.
 */
class MainActivity : ComponentActivity() {

    /** 申请通知权限的 Launcher，Android 13+ 需要此权限 */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * The permission request runs before setContent, so the system prompt can appear while the
     * first frame is still composing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing is why the Column below applies only the scaffold's bottom padding:
        // content reaches under the top edge, and the dock area is still kept clear.
        enableEdgeToEdge()

        // 在 Activity 启动时即申请通知权限
        requestNotificationPermissionIfNeeded()

        // The application object doubles as the app container passed to every screen, so this cast
        // assumes the manifest declares YiPharmApp as the application class.
        val app = application as YiPharmApp
        setContent {
            // Collecting settings as state makes theme, accent colour and the settings badge
            // recompose whenever preferences change.
            val settings by app.preferences.settingsState.collectAsState()
            val snackbarHostState = remember { SnackbarHostState() }
            val scope = rememberCoroutineScope()
            // The list is rebuilt on every recomposition, so the settings tab's badge always
            // mirrors the current hasUnreadFeedbackReply value. The keys must match the strings in
            // the tab when block below.
            val dockItems = listOf(
                DockTabItem("home", "首页", Icons.Rounded.Home),
                DockTabItem("study", "学习", Icons.Rounded.PlayCircle),
                DockTabItem("bank", "题库", Icons.AutoMirrored.Rounded.LibraryBooks),
                DockTabItem(
                    route = "settings",
                    label = "设置",
                    icon = Icons.Rounded.Settings,
                    showRedDot = settings.hasUnreadFeedbackReply
                )
            )

            // selectedTab chooses the tab screen, but it is shown only while overlayPage is NONE.
            // forceLogin records that login was entered from onboarding, so leaving login returns
            // there.
            var selectedTab by remember { mutableStateOf("home") }
            var overlayPage by remember { mutableStateOf(OverlayPage.NONE) }
            var forceLogin by remember { mutableStateOf(false) }

            // Update state: updateInfo non-null shows the update dialog. The other four are
            // written by downloadUpdate through the setter lambdas passed to it.
            var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
            var isDownloading by remember { mutableStateOf(false) }
            var downloadProgress by remember { mutableStateOf(0f) }
            var downloadedFile by remember { mutableStateOf<File?>(null) }
            var updateError by remember { mutableStateOf<String?>(null) }
            // 收集异常告警：有告警时弹出全局 AlertDialog
            val pendingAnomaly by app.studyEngine.pendingAnomaly.collectAsState()

            // Tips are launched on the composition-scoped coroutine scope, so a pending snackbar
            // is cancelled if this content leaves composition.
            fun showTip(message: String) {
                scope.launch { showMessageSnackbar(snackbarHostState, message) }
            }

            // A null or blank URL skips loading but still closes any overlay and jumps to the
            // study tab. For example, openStudyWithUrl(null) from CreditScreen just shows the
            // study tab.
            fun openStudyWithUrl(url: String?) {
                if (!url.isNullOrBlank()) {
                    // When any study task is running and a real URL arrives, the method returns
                    // before changing tab or overlay. The user stays where they were, sees a tip,
                    // and the running page is not replaced.
                    if (app.studyEngine.state.value.isAnyTaskRunning) {
                        showTip("自动学习中已阻止网页跳转，以免中断进度")
                        return
                    }
                    app.studyEngine.loadUrl(url)
                }
                overlayPage = OverlayPage.NONE
                selectedTab = "study"
            }

            // Keyed on Unit, so the update check runs once per composition of this content. Its
            // callbacks can switch the overlay and set updateInfo, which opens the forced-update
            // dialog.
            LaunchedEffect(Unit) {
                startupUpdateCheck(app, { overlayPage = it }, { updateInfo = it })
            }

            // Also runs once. It gets the activity itself, not only the application, as its second
            // argument.
            LaunchedEffect(Unit) {
                runStartupTasks(app, this@MainActivity)
            }

            YiPharmTheme(themeMode = settings.themeMode, accentColor = settings.accentColor) {
                // The dock is omitted whenever an overlay page is showing, so overlay screens get
                // the full height and leave only through their own back callbacks.
                Scaffold(
                    bottomBar = {
                        if (overlayPage == OverlayPage.NONE) {
                            IosBottomDock(
                                tabs = dockItems,
                                currentTab = selectedTab,
                                onTabSelected = { selectedTab = it }
                            )
                        }
                    },
                    snackbarHost = {
                        SnackbarHost(snackbarHostState) { data ->
                            Snackbar(
                                snackbarData = data,
                                shape = RoundedCornerShape(18.dp),
                                containerColor = Color(0xFF2A2F39),
                                contentColor = Color.White,
                                actionColor = Color(0xFF8CB5FF)
                            )
                        }
                    }
                ) { innerPadding ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(bottom = innerPadding.calculateBottomPadding())
                    ) {
                        // Exactly one branch renders at a time. Overlay pages and the tab area are
                        // mutually exclusive, and the tabs exist only in the NONE branch.
                        when (overlayPage) {
                            OverlayPage.LOGIN -> LoginScreen(
                                app = app,
                                onBack = {
                                    overlayPage = if (forceLogin) {
                                        // Onboarding calls onNeedLogin, which sets
                                        // forceLogin to true and shows LOGIN. Back or success then
                                        // returns to ONBOARDING and clears the flag. Login opened
                                        // from the home tab has forceLogin false and returns to
                                        // NONE.
                                        OverlayPage.ONBOARDING
                                    } else {
                                        OverlayPage.NONE
                                    }
                                    forceLogin = false
                                },
                                onLoginSuccess = {
                                    overlayPage = if (forceLogin) {
                                        OverlayPage.ONBOARDING
                                    } else {
                                        OverlayPage.NONE
                                    }
                                    forceLogin = false
                                },
                                onOpenWebUrl = { openStudyWithUrl(it) },
                                onShowMessage = { showTip(it) }
                            )

                            OverlayPage.CREDIT -> CreditScreen(
                                app = app,
                                onBack = { overlayPage = OverlayPage.NONE },
                                onOpenStudyUrl = { openStudyWithUrl(it) },
                                onError = { showTip(it) }
                            )

                            OverlayPage.STUDY_YEAR -> StudyYearScreen(
                                app = app,
                                onBack = { overlayPage = OverlayPage.NONE },
                                onShowMessage = { showTip(it) }
                            )

                            // Onboarding is opened from the settings tab. It is the only overlay
                            // that can chain into another overlay, through onNeedLogin.
                            OverlayPage.ONBOARDING -> OnboardingScreen(
                                app = app,
                                onNeedLogin = {
                                    forceLogin = true
                                    overlayPage = OverlayPage.LOGIN
                                },
                                onBack = { overlayPage = OverlayPage.NONE },
                                onError = { showTip(it) }
                            )

                            OverlayPage.QUIZ -> QuizScreen(
                                app = app,
                                onBack = { overlayPage = OverlayPage.NONE },
                                onError = { showTip(it) }
                            )

                            OverlayPage.FEEDBACK -> FeedbackScreen(
                                app = app,
                                onBack = { overlayPage = OverlayPage.NONE },
                                onShowMessage = { showTip(it) }
                            )

                            // This Box is inside the NONE branch, so it leaves composition
                            // whenever an overlay is open. On return, the factory runs again and
                            // registers a new FrameLayout.
                            OverlayPage.NONE -> {
                                // ── 学习暂存宿主 ──────────────────────────────────────
                                // 在各标签页共享的 Box 中放置一个 2dp、几乎透明的 FrameLayout，
                                // 通过 StudyEngine.setInAppParkingHost(holder) 将 WebView 暂存于此。
                                Box(modifier = Modifier.fillMaxSize()) {
                                    // At 2dp and alpha 0.01 the host is effectively invisible but
                                    // still attached and laid out, unlike a view marked GONE.
                                    AndroidView(
                                        factory = { context ->
                                            FrameLayout(context).also {
                                                it.visibility = android.view.View.VISIBLE
                                                // The engine is handed the new holder at creation
                                                // time, so each re-entry into the tab area replaces
                                                // the parking host it uses.
                                                app.studyEngine.setInAppParkingHost(it)
                                            }
                                        },
                                        modifier = Modifier.size(2.dp).alpha(0.01f)
                                    )

                                    // ─── 页面内容 ─────────────────────────────────────
                                    when (selectedTab) {
                                        "home" -> HomeScreen(
                                            app = app,
                                            onNavigateLogin = { overlayPage = OverlayPage.LOGIN },
                                            onNavigateCredit = { overlayPage = OverlayPage.CREDIT },
                                            onNavigateStudyYear = { overlayPage = OverlayPage.STUDY_YEAR },
                                            onOpenStudyTab = { openStudyWithUrl(it) },
                                            onShowMessage = { showTip(it) }
                                        )

                                        "study" -> StudyWebViewScreen(
                                            app = app,
                                            onError = { showTip(it) }
                                        )

                                        "bank" -> BankAndLogScreen(
                                            app = app,
                                            onOpenQuiz = { overlayPage = OverlayPage.QUIZ },
                                            onShowMessage = { showTip(it) }
                                        )

                                        "settings" -> SettingsScreen(
                                            app = app,
                                            onOpenOnboarding = { overlayPage = OverlayPage.ONBOARDING },
                                            onOpenFeedback = { overlayPage = OverlayPage.FEEDBACK },
                                            onError = { showTip(it) }
                                        )
                                    }
                                }
                            }
                        }
                    }

                    /**
                     * 强制更新弹窗
                     * - 返回键与外部点击均不会关闭弹窗，强制用户操作
                     * - 未下载时：显示"立即更新"，点击后开始下载，进度条实时显示
                     * - 下载完成后：按钮变为"立即安装"，点击调起系统安装界面
                     */
                    updateInfo?.let { info ->
                        AlertDialog(
                            onDismissRequest = {},
                            title = { Text("发现新版本 v${info.versionName}") },
                            text = {
                                Column {
                                    // The dialog's onDismissRequest is empty and DialogProperties
                                    // block back press and outside taps. Install or download is
                                    // therefore the only way forward.
                                    Text(info.changelog)
                                    // 下载期间显示进度条
                                    if (isDownloading) {
                                        // The spacer, progress bar and percentage appear only
                                        // while isDownloading is true and disappear once
                                        // downloadUpdate clears it.
                                        Spacer(Modifier.padding(top = 12.dp))
                                        LinearProgressIndicator(
                                            progress = { downloadProgress },
                                            modifier = Modifier.padding(vertical = 4.dp)
                                        )
                                        // The fraction is truncated, not rounded: 0.376f gives 37
                                        // and 0.999f gives 99, so 100% shows only when progress is
                                        // exactly 1f.
                                        Text("正在下载 ${(downloadProgress * 100).toInt()}%")
                                    }
                                    // 错误提示
                                    updateError?.let { err ->
                                        Spacer(Modifier.padding(top = 8.dp))
                                        Text(err, color = Color(0xFFFF3B30))
                                    }
                                }
                            },
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        val file = downloadedFile
                                        if (file != null && file.exists()) {
                                            // APK 已下载完成 → 触发系统安装
                                            AppUpdater.installApk(this@MainActivity, file)
                                        } else {
                                            // 未下载或下载失败 → 开始下载（包括重试）
                                            scope.launch {
                                                // The same call serves first download and retry,
                                                // because the click path takes this branch whenever
                                                // downloadedFile is null or its file no longer
                                                // exists.
                                                downloadUpdate(
                                                    this@MainActivity,
                                                    info,
                                                    { downloadedFile = it },
                                                    { updateError = it },
                                                    { downloadProgress = it },
                                                    { isDownloading = it }
                                                )
                                            }
                                        }
                                    },
                                    enabled = !isDownloading
                                ) {
                                    // Because the button is disabled while isDownloading is true,
                                    // a second concurrent download cannot be started from this
                                    // dialog.
                                    Text(
                                        when {
                                            // The downloading check comes first, so the label
                                            // reads as downloading even if downloadedFile still
                                            // holds an earlier file.
                                            isDownloading -> "下载中..."
                                            // This label keys only on a non-null file. The click
                                            // handler also checks file.exists(), so a missing file
                                            // shows the install label but starts a new download.
                                            downloadedFile != null -> "立即安装"
                                            else -> "立即更新"
                                        }
                                    )
                                }
                            },
                            // 不提供 dismissButton → 没有"跳过"按钮
                            properties = DialogProperties(
                                dismissOnBackPress = false,
                                dismissOnClickOutside = false
                            )
                        )
                    }

                    /**
                     * 异常告警弹窗（全局覆盖）
                     * - login_expired → 提供「前往登录」按钮跳转登录页
                     * - 其他告警     → 提供「查看学习页」按钮打开学习页
                     */
                    pendingAnomaly?.let { alert ->
                        AlertDialog(
                            onDismissRequest = { app.studyEngine.dismissPendingAnomaly() },
                            title = { Text(alert.title) },
                            text = {
                                Text(
                                    "${alert.detail}\n\n时间：${alert.timestamp}"
                                )
                            },
                            confirmButton = {
                                TextButton(onClick = { app.studyEngine.dismissPendingAnomaly() }) {
                                    // Both buttons and onDismissRequest call dismissPendingAnomaly
                                    // first. This clears the collected alert so the dialog leaves
                                    // composition before any navigation happens.
                                    Text("知道了")
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = {
                                    app.studyEngine.dismissPendingAnomaly()
                                    if (alert.kind == "login_expired") {
                                        // Login is opened with forceLogin left unchanged, so it is
                                        // normally false and leaving login returns to the tab
                                        // area, not onboarding.
                                        overlayPage = OverlayPage.LOGIN
                                    } else {
                                        // 打开学习 WebView 查看异常现场
                                        overlayPage = OverlayPage.NONE
                                        // Clearing the overlay is needed because the study tab is
                                        // only rendered in the NONE branch.
                                        selectedTab = "study"
                                    }
                                }) {
                                    // Only the exact kind string login_expired gets the login
                                    // action. Every other kind, including unknown ones, opens the
                                    // study page.
                                    Text(if (alert.kind == "login_expired") "前往登录" else "查看学习页")
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * onStart runs after onStop when the app returns to the foreground, so the WebView is
     * reattached after any move made below. It is also called on first start, before any move.
     */
    override fun onStart() {
        super.onStart()
        val app = application as YiPharmApp
        // 回到前台：将 WebView 重新附加到当前活动宿主
        app.studyEngine.restoreWebViewToActiveHost()
    }

    override fun onStop() {
        super.onStop()
        val app = application as YiPharmApp
        val state = app.studyEngine.state.value
        // Any one of the three engine flags counts as a running task. With all three false, the
        // WebView stays in its current host while the activity is stopped.
        val hasNativeTask = state.allInOneEnabled || state.serviceActive || state.isServiceForeground
        // The move happens only when a task is running. The method name implies an overlay host
        // may be absent, in which case it is left to the engine.
        if (hasNativeTask) {
            // 有任务在运行：将 WebView 移交悬浮窗宿主
            app.studyEngine.moveWebViewToOverlayIfAvailable()
        }
    }

    /**
     * 在 Activity 创建时申请 POST_NOTIFICATIONS 权限（Android 13+）
     */
    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that,
        // notifications need no prompt, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // The prompt is launched only when the permission is not yet granted, so a
                // returning user with permission sees no request on each onCreate.
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
