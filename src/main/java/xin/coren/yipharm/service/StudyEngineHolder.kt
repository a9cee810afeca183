package xin.coren.yipharm.service

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import org.json.JSONObject
import xin.coren.yipharm.data.AppPreferences
import xin.coren.yipharm.data.AppSettings
import xin.coren.yipharm.data.GmStorage
import xin.coren.yipharm.data.SavedAccount
import xin.coren.yipharm.network.AiRouter
import xin.coren.yipharm.network.SclpaApiClient

class StudyEngineHolder(
    internal val appContext: Context,
    internal val preferences: AppPreferences,
    val gmStorage: GmStorage,
    val apiClient: SclpaApiClient,
    val aiRouter: AiRouter
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var webViewInstance: KeepAliveWebView? = null
    private var overlayHost: ViewGroup? = null
    private var studyScreenHost: ViewGroup? = null
    private var inAppParkingHost: ViewGroup? = null
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    internal val _state = MutableStateFlow(StudyRuntimeState())
    val state: StateFlow<StudyRuntimeState> = _state.asStateFlow()

    private val _logs = MutableStateFlow<List<AppLogEntry>>(emptyList())
    val logs: StateFlow<List<AppLogEntry>> = _logs.asStateFlow()

    internal val _availableYears = MutableStateFlow<List<String>>(emptyList())
    val availableYears: StateFlow<List<String>> = _availableYears.asStateFlow()

    private val _switchingYear = MutableStateFlow<String?>(null)
    val switchingYear: StateFlow<String?> = _switchingYear.asStateFlow()

    private val bridgeJs: String by lazy {
        appContext.assets.open("scripts/yipharm_bridge.js").bufferedReader().use { it.readText() }
    }

    private val mainScriptJs: String by lazy {
        appContext.assets.open("scripts/sclpa_main.js").bufferedReader().use { it.readText() }
    }

    private var watchdogJob: Job? = null
    private var lastVideoTimeForWatchdog: Double = -1.0
    private var lastProgressChangeMs: Long = System.currentTimeMillis()

    private val _pendingAnomaly = MutableStateFlow<AnomalyAlert?>(null)
    val pendingAnomaly: StateFlow<AnomalyAlert?> = _pendingAnomaly.asStateFlow()

    init {
        initGmDefaults()
        scope.launch {
            preferences.settingsFlow.collect(SettingsCollector(this@StudyEngineHolder))
        }
        startWatchdog()
    }

    private fun applyFromSettings(settings: AppSettings) {
        _state.value = _state.value.copy(
            playbackRate = settings.playbackRate
        )
        evalJs("window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.setPlaybackRate(${settings.playbackRate});")
    }

    fun reloadQuestionBankInWebView() {
        evalJs("window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.reloadQuestionBank();")
    }

    private fun initGmDefaults() {
        gmStorage.setNumber("sclpa_background_setup_ack", 1)
        gmStorage.setString("sclpa_features_prompt_version", "1.4.0-beta.2")
        gmStorage.setBoolean("sclpa_speed_alert_shown", true)
        gmStorage.setBoolean("sclpa_all_in_one_enabled", false)
        gmStorage.setString("sclpa_all_in_one_phase", "")
        gmStorage.setBoolean("sclpa_service_active", false)
        gmStorage.setBoolean("sclpa_question_bank_record", true)
    }

    fun clearLogs() {
        _logs.value = emptyList()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun getOrCreateWebView(): WebView {
        webViewInstance?.let { return it }
        val wv = KeepAliveWebView(appContext).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.userAgentString =
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            settings.allowFileAccess = false
            settings.allowContentAccess = true
            setInitialScale(0)
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(this, true)
            addJavascriptInterface(GmJsInterface(), "YiPharmGm")
            addJavascriptInterface(BridgeJsInterface(), "YiPharmBridge")
            webViewClient = object : WebViewClient() {
                // The learning platform's entry page is fetched directly so its viewport can be forced to desktop width.
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    val url = request?.url ?: return super.shouldInterceptRequest(view, request)
                    if ((request.method ?: "GET").equals("GET", ignoreCase = true) &&
                        url.host.equals("zyys.ihehang.com", ignoreCase = true) &&
                        (url.path.isNullOrEmpty() || url.path == "/" || url.path == "/index.html")
                    ) {
                        runCatching {
                            val req = Request.Builder()
                                .url(url.toString())
                                .header(
                                    "User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
                                )
                                .get()
                                .build()
                            apiClient.httpClient.newCall(req).execute().use { response ->
                                if (response.isSuccessful) {
                                    var html = response.body!!.string()
                                    val desktopViewport =
                                        "<meta name=\"viewport\" content=\"width=1440,minimum-scale=0.15,maximum-scale=3.0,user-scalable=yes\">" +
                                            "<script>try{Object.defineProperty(window,'innerWidth',{configurable:true,get:function(){return Math.max(document.documentElement.clientWidth||0,1440);}});}catch(e){}</script>"
                                    html = html.replace(
                                        Regex("<meta[^>]*name=[\"']viewport[\"'][^>]*>", RegexOption.IGNORE_CASE),
                                        desktopViewport
                                    )
                                    return WebResourceResponse(
                                        "text/html",
                                        "UTF-8",
                                        ByteArrayInputStream(html.toByteArray(Charsets.UTF_8))
                                    )
                                }
                            }
                        }
                    }
                    return super.shouldInterceptRequest(view, request)
                }

                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    _state.value = _state.value.copy(currentUrl = url ?: "")
                    injectBridgeOnly(view, url)
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    _state.value = _state.value.copy(currentUrl = url ?: "")
                    injectFullEngineIfReady(view, url)
                    syncPortalAuthToLocalStorage(view, url)
                    applyDesktopViewportFit(view, url)
                    if (url?.contains("/login") == true) {
                        scope.launch {
                            val settings = preferences.current()
                            if (settings.authToken.isBlank()) return@launch
                            if (getCurrentWebViewUrl().contains("/login")) {
                                checkSessionAfterPageFinished()
                            }
                        }
                    }
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    if (!message.isNullOrBlank()) {
                        appendLog(LogLevel.WARN, "网页弹窗", message)
                        if (message.contains("验证码") || message.contains("人脸") || message.contains("失效")) {
                            raiseAnomaly("js_alert", "学习页弹窗拦截", message)
                        }
                    }
                    result?.confirm()
                    return true
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    val text = consoleMessage?.message().orEmpty()
                    if (text.contains("[执业药师]") || text.contains("Error", ignoreCase = true)) {
                        appendLog(LogLevel.INFO, "引擎日志", text.take(240))
                    }
                    return super.onConsoleMessage(consoleMessage)
                }
            }
            setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                runCatching {
                    val request = DownloadManager.Request(Uri.parse(url)).apply {
                        setMimeType(mimetype)
                        addRequestHeader("User-Agent", userAgent)
                        CookieManager.getInstance().getCookie(url)?.let {
                            if (it.isNotBlank()) addRequestHeader("Cookie", it)
                        }
                        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                        setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            "YiPharm/$fileName"
                        )
                    }
                    val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    dm.enqueue(request)
                    appendLog(LogLevel.INFO, "开始下载", url)
                }.onFailure {
                    appendLog(LogLevel.WARN, "下载失败", it.message ?: "未知错误")
                }
            }
        }
        webViewInstance = wv
        (studyScreenHost ?: overlayHost ?: inAppParkingHost)?.let { host ->
            if (wv.parent == null) attachWebViewTo(host)
        }
        scope.launch {
            val settings = preferences.current()
            if (settings.authToken.isNotBlank() || settings.userName.isNotBlank()) {
                val years = refreshStudyYears()
                if (years.isSuccess) {
                    syncSessionAndPreloadPlatform(preferences.current().selectedYear)
                } else {
                    appendLog(LogLevel.WARN, "会话校验", years.exceptionOrNull()?.message ?: "会话已失效")
                }
            } else {
                loadUrl("https://sclpa.mtnet.com.cn/index")
            }
        }
        return wv
    }

    private fun applyDesktopViewportFit(view: WebView, url: String?) {
        if (!url.orEmpty().contains("sclpa.mtnet.com.cn") &&
            !url.orEmpty().contains("zyys.ihehang.com")
        ) {
            return
        }
        val fitDesktopViewport = """
            (function(){
              try{
                var m=document.querySelector('meta[name="viewport"]');
                if(m){m.setAttribute('content','width=1440, minimum-scale=0.15, maximum-scale=3.0, user-scalable=yes');}
              }catch(e){}
            })();
        """.trimIndent()
        view.evaluateJavascript(fitDesktopViewport, null)
    }

    private fun injectBridgeOnly(view: WebView, url: String?) {
        val target = url.orEmpty()
        if (!target.contains("zyys.ihehang.com") &&
            !target.contains("www.sclpa.cn") &&
            !target.contains("sclpa.mtnet.com.cn")
        ) {
            return
        }
        view.evaluateJavascript(bridgeJs, null)
    }

    private fun injectFullEngineIfReady(view: WebView, url: String?) {
        val target = url.orEmpty()
        if (!target.contains("zyys.ihehang.com") && !target.contains("www.sclpa.cn")) {
            if (target.contains("sclpa.mtnet.com.cn")) {
                view.evaluateJavascript(bridgeJs, null)
            }
            return
        }
        view.evaluateJavascript(bridgeJs, null)
        view.evaluateJavascript(mainScriptJs, null)
    }

    private fun syncPortalAuthToLocalStorage(view: WebView, url: String?) {
        if (!url.orEmpty().contains("sclpa.mtnet.com.cn")) return
        scope.launch {
            val settings = preferences.current()
            if (settings.authToken.isBlank()) return@launch
            val jsonToken = JSONObject.quote(settings.authToken)
            val jsonName = JSONObject.quote(settings.userName)
            val script = """
                try{
                    localStorage.setItem('token', $jsonToken);
                    if($jsonName) localStorage.setItem('WorkName', $jsonName);
                }catch(e){}
            """.trimIndent()
            view.evaluateJavascript(script, null)
        }
    }

    fun setInAppParkingHost(host: ViewGroup?) {
        inAppParkingHost = host
        val wv = webViewInstance
        if (wv != null && host != null && wv.parent == null) {
            attachWebViewTo(host)
        }
    }

    fun setOverlayHost(host: ViewGroup?) {
        overlayHost = host
        if (host != null && studyScreenHost == null) {
            attachWebViewTo(host)
        }
    }

    fun attachToStudyScreen(host: ViewGroup) {
        studyScreenHost = host
        attachWebViewTo(host)
    }

    fun parkWebViewInBackgroundHost(leavingStudyScreen: Boolean = true) {
        if (leavingStudyScreen) studyScreenHost = null
        val target = overlayHost ?: inAppParkingHost ?: return
        attachWebViewTo(target)
    }

    fun moveWebViewToOverlayIfAvailable() {
        overlayHost?.let { attachWebViewTo(it) }
    }

    fun restoreWebViewToActiveHost() {
        val target = studyScreenHost ?: inAppParkingHost ?: return
        attachWebViewTo(target)
    }

    private fun attachWebViewTo(host: ViewGroup) {
        mainHandler.post {
            val wv = getOrCreateWebView()
            if (wv.parent !== host) {
                (wv.parent as? ViewGroup)?.removeView(wv)
                host.removeAllViews()
                host.addView(
                    wv,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }
            wv.visibility = View.VISIBLE
            wv.onResume()
            wv.resumeTimers()
        }
    }

    fun loadUrl(url: String) {
        mainHandler.post {
            getOrCreateWebView().loadUrl(
                url,
                mapOf(
                    "User-Agent" to
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
                )
            )
        }
    }

    fun goBack() {
        mainHandler.post {
            val wv = getOrCreateWebView()
            if (wv.canGoBack()) wv.goBack()
        }
    }

    fun reload() {
        mainHandler.post {
            getOrCreateWebView().reload()
        }
    }

    fun evalJs(js: String) {
        mainHandler.post {
            webViewInstance?.evaluateJavascript(js, null)
        }
    }

    suspend fun refreshStudyYears(): Result<List<String>> {
        val result = apiClient.getStudyYears()
        result.getOrNull()?.takeIf { it.isNotEmpty() }?.let { years ->
            _availableYears.value = years
            preferences.update {
                it.copy(
                    cachedYearsCsv = years.joinToString(","),
                    selectedYear = it.selectedYear.ifBlank { years.first() }
                )
            }
        }
        return result
    }

    fun switchStudyYear(
        year: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        if (_switchingYear.value != null) return
        _switchingYear.value = year
        _state.value = _state.value.copy(
            summary = "正在切换学习年度至 $year..."
        )
        scope.launch {
            val result = apiClient.getLearnUrl(year)
            if (result.isSuccess) {
                val url = result.getOrThrow()
                preferences.update { it.copy(selectedYear = year) }
                loadUrl(url)
                delay(1500)
                _switchingYear.value = null
                _state.value = _state.value.copy(summary = "已切换至 $year 年度学习平台")
                appendLog(LogLevel.INFO, "切换学习年度", "已切换至 $year 年度")
                onSuccess()
            } else {
                val error = result.exceptionOrNull()?.message ?: "切换学习年度失败"
                _switchingYear.value = null
                _state.value = _state.value.copy(summary = "切换年度失败：$error")
                appendLog(LogLevel.WARN, "切换年度失败", error)
                onError(error)
            }
        }
    }

    fun syncSessionAndPreloadPlatform(preferredYear: String? = null) {
        scope.launch {
            runCatching {
                getOrCreateWebView()
                CookieManager.getInstance().flush()
                val settings = preferences.current()
                val year = preferredYear?.takeIf { it.isNotBlank() }
                    ?: settings.selectedYear.ifBlank {
                        apiClient.getStudyYears().getOrNull()?.firstOrNull()?.also { first ->
                            preferences.update { it.copy(selectedYear = first) }
                        }.orEmpty()
                    }
                if (year.isBlank()) {
                    loadUrl("https://sclpa.mtnet.com.cn/index")
                    return@launch
                }
                val learnUrl = apiClient.getLearnUrl(year)
                if (learnUrl.isSuccess) {
                    _state.value = _state.value.copy(summary = "已进入 $year 年度学习平台，准备就绪")
                    loadUrl(learnUrl.getOrThrow())
                }
                if (learnUrl.isFailure) {
                    loadUrl("https://sclpa.mtnet.com.cn/user/study")
                }
            }
        }
    }

    suspend fun clearWebSessionAndWait() {
        apiClient.setAuthToken("")
        _availableYears.value = emptyList()
        _state.value = _state.value.copy(
            currentUrl = "",
            allInOneEnabled = false,
            allInOnePhase = "",
            activeSingleTask = "",
            serviceActive = false
        )
        suspendCancellableCoroutine<Unit> { continuation ->
            mainHandler.post {
                runCatching {
                    webViewInstance?.stopLoading()
                    webViewInstance?.evaluateJavascript(
                        "try{localStorage.clear();sessionStorage.clear();}catch(e){}",
                        null
                    )
                    webViewInstance?.clearCache(true)
                    WebStorage.getInstance().deleteAllData()
                }
                CookieManager.getInstance().removeAllCookies(CookieFlushCallback(continuation))
            }
        }
    }

    suspend fun switchAccount(account: SavedAccount): Result<String> {
        if (_state.value.isAnyTaskRunning) {
            return Result.failure(IllegalStateException("当前正在自动学习中，请先停止任务再切换账号"))
        }
        clearWebSessionAndWait()
        val login = apiClient.login(account.idCard, account.password)
        if (!login.success) {
            return Result.failure(IllegalStateException(login.message))
        }
        mainHandler.post { CookieManager.getInstance().flush() }
        val displayName = login.workName.ifBlank { account.userName.ifBlank { account.idCard } }
        preferences.update {
            it.copy(
                idCard = account.idCard,
                password = account.password,
                userName = displayName,
                authToken = login.token,
                selectedYear = account.selectedYear,
                cachedYearsCsv = "",
                lastLoginTime = login.lastLoginTime
            )
        }
        preferences.upsertSavedAccount(account.copy(userName = displayName))
        refreshStudyYears()
        syncSessionAndPreloadPlatform(account.selectedYear.takeIf { it.isNotBlank() })
        appendLog(LogLevel.INFO, "切换账号", "已切换至 $displayName")
        return Result.success(displayName)
    }

    fun clearWebSession() {
        mainHandler.post {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            webViewInstance?.evaluateJavascript("try{localStorage.clear();}catch(e){}", null)
            loadUrl("https://sclpa.mtnet.com.cn/login")
        }
        _state.value = _state.value.copy(
            allInOneEnabled = false,
            allInOnePhase = "",
            serviceActive = false,
            summary = "已退出登录"
        )
    }

    private suspend fun isPanelMounted(): Boolean = suspendCancellableCoroutine { cont ->
        mainHandler.post {
            val wv = webViewInstance
            if (wv == null) {
                if (cont.isActive) cont.resume(false)
                return@post
            }
            wv.evaluateJavascript(
                "Boolean(window.__YIPHARM_CMD__ && document.getElementById('nav-all-in-one-btn'))",
                PanelMountedCallback(cont)
            )
        }
    }

    private suspend fun getCurrentWebViewUrl(): String = suspendCancellableCoroutine { cont ->
        mainHandler.post {
            val url = webViewInstance?.url ?: ""
            if (cont.isActive) cont.resume(url)
        }
    }

    // Opens the learning platform if needed, waits up to 40 polls for the engine panel, then runs the command.
    private suspend fun ensureOnLearningPlatformAndRun(jsCommand: String) {
        val wv = getOrCreateWebView()
        mainHandler.post {
            (studyScreenHost ?: overlayHost ?: inAppParkingHost)?.let { host ->
                if (wv.parent == null) attachWebViewTo(host)
            }
        }
        val currentUrl = getCurrentWebViewUrl()
        if (!currentUrl.contains("zyys.ihehang.com")) {
            _state.value = _state.value.copy(summary = "正在连接学习平台...")
            val settings = preferences.current()
            val year = settings.selectedYear.ifBlank {
                apiClient.getStudyYears().getOrNull()?.firstOrNull().orEmpty().also { first ->
                    if (first.isNotBlank()) {
                        preferences.update { it.copy(selectedYear = first) }
                    }
                }
            }
            var targetUrl = "https://zyys.ihehang.com/#/specialized"
            if (year.isNotBlank()) {
                val learnUrl = apiClient.getLearnUrl(year).getOrNull()
                if (learnUrl != null) targetUrl = learnUrl
            }
            loadUrl(targetUrl)
        }
        var injected = false
        var attempts = 0
        while (attempts < 40) {
            delay(500)
            if (isPanelMounted()) {
                injected = true
                break
            }
            if (attempts == 8 || attempts == 18) {
                val liveUrl = getCurrentWebViewUrl()
                if (liveUrl.contains("zyys.ihehang.com")) {
                    mainHandler.post {
                        webViewInstance?.let { injectFullEngineIfReady(it, liveUrl) }
                    }
                }
            }
            attempts++
        }
        if (injected) {
            _state.value = _state.value.copy(summary = "正在启动自动任务...")
            evalJs(jsCommand)
        } else {
            _state.value = _state.value.copy(
                serviceActive = false,
                allInOneEnabled = false,
                allInOnePhase = "",
                activeSingleTask = "",
                summary = "进入学习平台超时",
                isServiceForeground = false
            )
            StudySessionService.stop(appContext)
            raiseAnomaly(
                "platform_timeout",
                "进入学习平台超时",
                "未能自动进入学习平台或脚本未挂载，请检查网络或登录状态，也可切换至「学习」页查看实际画面。"
            )
        }
    }

    fun startAllInOne(): Boolean {
        if (_state.value.activeSingleTask.isNotBlank()) return false
        _state.value = _state.value.copy(
            allInOneEnabled = true,
            activeSingleTask = "",
            serviceActive = true,
            summary = "正在启动全能托管..."
        )
        StudySessionService.start(appContext)
        appendLog(LogLevel.INFO, "一键全能托管", "正在后台启动五阶段自动刷课与考试托管")
        scope.launch {
            ensureOnLearningPlatformAndRun(
                "window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.startAllInOne();"
            )
        }
        return true
    }

    fun stopActiveTask() {
        gmStorage.setBoolean("sclpa_all_in_one_enabled", false)
        gmStorage.setString("sclpa_all_in_one_phase", "")
        gmStorage.setBoolean("sclpa_service_active", false)
        _state.value = _state.value.copy(
            allInOneEnabled = false,
            allInOnePhase = "",
            activeSingleTask = "",
            serviceActive = false,
            summary = "已停止托管",
            isServiceForeground = false
        )
        evalJs(
            "window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.stopAllInOne();" +
                " window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.setServiceActive(false);"
        )
        StudySessionService.stop(appContext)
        appendLog(LogLevel.INFO, "任务已停止", "用户手动暂停后台任务")
    }

    fun stopAllInOne() {
        stopActiveTask()
    }

    fun setServiceActive(active: Boolean) {
        if (active) {
            StudySessionService.start(appContext)
        }
        evalJs("window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.setServiceActive($active);")
    }

    fun setPlaybackRate(rate: Float) {
        val clamped = rate.coerceIn(1f, 16f)
        scope.launch {
            preferences.update { it.copy(playbackRate = clamped) }
        }
        evalJs("window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.setPlaybackRate($clamped);")
    }

    fun triggerSingleTask(taskKey: String): Boolean {
        if (_state.value.allInOneEnabled || _state.value.activeSingleTask.isNotBlank()) return false
        singleTaskStartedAtMs = System.currentTimeMillis()
        val label = singleTaskLabel(taskKey)
        _state.value = _state.value.copy(
            activeSingleTask = taskKey,
            allInOnePhase = "",
            allInOneEnabled = false,
            serviceActive = true,
            summary = "正在启动$label..."
        )
        StudySessionService.start(appContext)
        appendLog(LogLevel.INFO, "启动专项任务", label)
        scope.launch {
            val js = "window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.triggerSingleTask(${JSONObject.quote(taskKey)});"
            ensureOnLearningPlatformAndRun(js)
        }
        return true
    }

    fun setForegroundServiceRunning(running: Boolean) {
        _state.value = _state.value.copy(isServiceForeground = running)
        webViewInstance?.setKeepAliveInBackground(
            running || _state.value.isAnyTaskRunning || _state.value.serviceActive
        )
    }

    fun appendLog(level: LogLevel, title: String, detail: String) {
        val entry = AppLogEntry(
            timestamp = timeFormat.format(Date()),
            level = level,
            title = title,
            detail = detail
        )
        _logs.value = (listOf(entry) + _logs.value).take(200)
    }

    private var lastAlertTimeMs = 0L
    private var lastAlertText = ""

    fun raiseAnomaly(kind: String, title: String, detail: String) {
        val now = System.currentTimeMillis()
        // The same alert text is suppressed for 20 seconds.
        if (detail == lastAlertText && now - lastAlertTimeMs < 20_000) return
        lastAlertText = detail
        lastAlertTimeMs = now
        val timeLabel = timeFormat.format(Date())
        if (kind in setOf("login_expired", "platform_timeout")) {
            stopActiveTask()
            _state.value = _state.value.copy(summary = title)
        }
        appendLog(LogLevel.ALERT, title, detail)
        NotificationHelper.sendAlert(appContext, title, detail)
        _pendingAnomaly.value = AnomalyAlert(
            id = now,
            kind = kind,
            title = title,
            detail = detail,
            timestamp = timeLabel
        )
    }

    fun dismissPendingAnomaly() {
        _pendingAnomaly.value = null
    }

    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            delay(20_000)
            while (true) {
                val s = _state.value
                if (s.allInOneEnabled || s.serviceActive) {
                    mainHandler.post {
                        webViewInstance?.apply {
                            onResume()
                            resumeTimers()
                        }
                    }
                    if (s.hasVideo && !s.videoPaused) {
                        if (kotlin.math.abs(s.videoCurrentTime - lastVideoTimeForWatchdog) > 0.2) {
                            lastVideoTimeForWatchdog = s.videoCurrentTime
                            lastProgressChangeMs = System.currentTimeMillis()
                        } else if (System.currentTimeMillis() - lastProgressChangeMs > 90_000) {
                            raiseAnomaly(
                                "video_stall",
                                "视频进度疑似卡住",
                                "后台检测到视频进度超过 90 秒未推进，请查看学习页是否出现弹窗或网络中断。"
                            )
                            lastProgressChangeMs = System.currentTimeMillis()
                        }
                    } else {
                        lastProgressChangeMs = System.currentTimeMillis()
                    }
                }
                delay(20_000)
            }
        }
    }

    private var singleTaskStartedAtMs = 0L

    inner class BridgeJsInterface {
        @JavascriptInterface
        fun onStatusUpdate(jsonStr: String) {
            // Applied on the main thread, where tasks start and stop, so neither change is lost.
            mainHandler.post { runCatching {
                val json = JSONObject(jsonStr)
                val prev = _state.value
                val wasAllInOne = prev.allInOneEnabled
                val nextAllInOne = json.optBoolean("allInOneEnabled", false)
                val phase = json.optString("allInOnePhase", "")
                val serviceActive = json.optBoolean("serviceActive", prev.serviceActive)
                // A single task is kept for 10 seconds after start even if the engine has not reported it active yet.
                val activeSingleTask = when {
                    nextAllInOne -> ""
                    prev.activeSingleTask.isNotBlank() &&
                        !serviceActive &&
                        System.currentTimeMillis() - singleTaskStartedAtMs > 10_000L -> ""
                    else -> prev.activeSingleTask
                }
                val nextState = prev.copy(
                    currentUrl = json.optString("url", prev.currentUrl),
                    currentHash = json.optString("hash", prev.currentHash),
                    allInOneEnabled = nextAllInOne,
                    allInOnePhase = phase,
                    activeSingleTask = activeSingleTask,
                    serviceActive = serviceActive,
                    playbackRate = json.optDouble("playbackRate", prev.playbackRate.toDouble()).toFloat(),
                    scriptMode = json.optString("scriptMode", prev.scriptMode),
                    summary = json.optString("summary", prev.summary).ifBlank { prev.summary },
                    statusText = json.optString("statusText", prev.statusText),
                    activeTitle = json.optString("activeTitle", prev.activeTitle),
                    hasVideo = json.optBoolean("hasVideo", false),
                    videoPaused = json.optBoolean("videoPaused", true),
                    videoCurrentTime = json.optDouble("videoCurrentTime", 0.0),
                    videoDuration = json.optDouble("videoDuration", 0.0),
                    lastUpdatedMs = System.currentTimeMillis()
                )
                _state.value = nextState
                webViewInstance?.setKeepAliveInBackground(
                    nextState.isAnyTaskRunning ||
                        nextState.serviceActive ||
                        nextState.isServiceForeground
                )
                if ((nextState.allInOneEnabled || nextState.serviceActive) && !prev.isServiceForeground) {
                    StudySessionService.start(appContext)
                }
                if (wasAllInOne && !nextAllInOne && prev.allInOnePhase == "public-exam") {
                    raiseAnomaly(
                        "all_in_one_done",
                        "全能托管已完成",
                        "全部视频、文章与考试阶段已处理完成。"
                    )
                }
            } }
        }

        @JavascriptInterface
        fun onAnomaly(kind: String, title: String, detail: String) {
            raiseAnomaly(kind, title, detail)
        }
    }

    inner class GmJsInterface {
        @JavascriptInterface
        fun getValue(key: String): String? = gmStorage.getRawJson(key)

        @JavascriptInterface
        fun setValue(key: String, jsonValue: String?) {
            gmStorage.setRawJson(key, jsonValue)
        }

        @JavascriptInterface
        fun xmlhttpRequest(id: Int, reqJsonStr: String) {
            scope.launch(Dispatchers.IO) {
                // Only a page on the hosts the engine is injected into may send requests through the app.
                if (Uri.parse(getCurrentWebViewUrl()).host !in setOf("zyys.ihehang.com", "www.sclpa.cn", "sclpa.mtnet.com.cn")) return@launch
                XmlHttpRequestJob(this@StudyEngineHolder, reqJsonStr, this@GmJsInterface, id).run()
            }
        }

        internal fun dispatchXhrCallback(
            id: Int,
            eventType: String,
            status: Int,
            responseText: String
        ) {
            val statusJson = JSONObject()
            statusJson.put("status", status)
            statusJson.put("responseText", responseText)
            val js =
                "window.__YIPHARM_XHR_CALLBACK__ && window.__YIPHARM_XHR_CALLBACK__($id, ${JSONObject.quote(eventType)}, ${JSONObject.quote(statusJson.toString())});"
            mainHandler.post {
                webViewInstance?.evaluateJavascript(js, null)
            }
        }
    }
}
