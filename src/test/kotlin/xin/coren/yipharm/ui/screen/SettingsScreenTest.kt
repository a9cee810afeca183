/*
 * Tests SettingsScreen inside MainActivity against three stubs. CloudGatewayStub serves the cloud
 * channel and updates, LlmStub accepts only the key "sk-good", and PortalStub holds the login
 * account. The rule chain registers the account and stores an onboarded, unbound user before the
 * activity launches, then closes all three afterwards; @Before opens the settings tab. Each test
 * taps rows by their text and, through waitFor, waits for the stored AppSettings or the semantics
 * tree to reach the expected state. prefs and stored write and read the settings synchronously
 * from the test thread.
 */
package xin.coren.yipharm.ui.screen

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xin.coren.yipharm.BuildConfig
import xin.coren.yipharm.MainActivity
import xin.coren.yipharm.SettledMainThread
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AccentColor
import xin.coren.yipharm.data.AiChannelMode
import xin.coren.yipharm.data.AiPreset
import xin.coren.yipharm.data.AiSearchMode
import xin.coren.yipharm.data.AppSettings
import xin.coren.yipharm.data.ThemeMode
import xin.coren.yipharm.network.AppUpdater
import xin.coren.yipharm.network.SclpaApiClient
import xin.coren.yipharm.stubs.CloudGatewayStub
import xin.coren.yipharm.stubs.KeystoreStub
import xin.coren.yipharm.stubs.LlmStub
import xin.coren.yipharm.stubs.PortalStub

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = Int.MIN_VALUE)
    val settled = SettledMainThread()

    /**
     * Also serves as AppUpdater's base URL, so update checks and cloud AI calls reach the same
     * gateway.
     */
    private val gateway = CloudGatewayStub()
    /**
     * The accepted key is fixed at construction.
     */
    private val llm = LlmStub("sk-good")
    private val portal = PortalStub().start()
    private val app get() = ApplicationProvider.getApplicationContext<YiPharmApp>()
    private val compose = createAndroidComposeRule<MainActivity>()

    // The stand-ins and an onboarded user with an ID card are in place before MainActivity starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                KeystoreStub.install()
                SclpaApiClient.baseUrl = portal.baseUrl
                AppUpdater.baseUrl = gateway.baseUrl
                portal.addAccount(PortalStub.Account(ID, "pw", "张三", "13800000000", listOf("2024")))
                // No password is stored, which the silent re-login test relies on.
                prefs { AppSettings(onboardingCompleted = true, idCard = ID, userName = "张三", cloudBaseUrl = gateway.baseUrl) }
                try { base.evaluate() } finally { gateway.close(); llm.close(); portal.stop() }
            }
        }
    }).around(compose)

    @Before
    fun openSettingsTab() {
        // Runs after the rule chain has launched the activity, so each test starts on the settings
        // tab.
        compose.onNodeWithText("设置").performClick()
    }

    /**
     * Runs the update to completion on the test thread.
     */
    private fun prefs(f: (AppSettings) -> AppSettings) = runBlocking { app.preferences.update(f) }
    private fun stored() = runBlocking { app.preferences.current() }
    // Hands Compose state writes to the recomposer itself: normally AndroidUiDispatcher.Main does that, but it is
    // process-wide and stays stalled once Robolectric drops a hand-off to it between tests (see SettledMainThread).
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(10_000) {
        Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idle(); cond()
    }
    /**
     * Number of nodes matching m, which is zero when none match rather than a failure.
     */
    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size
    /**
     * Waits up to 10 s for at least one node with this text.
     */
    private fun seen(text: String, substring: Boolean = false) = waitFor { count(hasText(text, substring)) > 0 }
    // Clicks through semantics, so a snackbar lying over the row doesn't take the tap; rows outside a scroll
    // (dialog buttons) are clicked where they are.
    private fun tap(text: String) = compose.onNodeWithText(text).run {
        // performScrollTo throws for nodes outside a scrollable container; that failure is ignored
        // and the click proceeds.
        runCatching { performScrollTo() }
        performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * Text fields in screen order; in the bring-your-own-key form, 0 is the base URL, 1 the key
     * and 2 the model.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    @Test
    fun savesAiConfiguration() {
        // Choosing the OpenAI preset fills in its base URL and default model, which the assertions
        // below expect in storage.
        tap("AI 配置"); tap("自带 Key"); tap("OpenAI")
        field(1).performTextReplacement("sk-good")
        tap("本地免费"); tap("保存")
        waitFor { stored().aiApiKey == "sk-good" }
        with(stored()) {
            assertEquals(AiChannelMode.BYOK, aiChannelMode)
            assertEquals(listOf(AiPreset.OPENAI.id, AiPreset.OPENAI.baseUrl, AiPreset.OPENAI.defaultModel), listOf(aiPresetId, aiBaseUrl, aiModel))
            assertEquals(AiSearchMode.LOCAL_FREE, aiSearchMode)
        }
    }

    @Test
    fun fetchesModelsAndTestsConnection() {
        tap("AI 配置"); tap("自带 Key")
        field(0).performTextReplacement(llm.baseUrl)
        field(1).performTextReplacement("sk-good")
        // An empty model, so fetching models has a field to fill.
        field(2).performTextReplacement("")
        tap("拉取模型"); seen("已获取 2 个可用模型")
        // After fetching, exactly one text field holds the model name offered by LlmStub.
        waitFor { count(hasSetTextAction() and hasText("stub-chat")) == 1 }
        tap("测试连接"); seen("连接成功: OK")
        // A key the LLM refuses; saving is never tapped in this test, so the stored key stays
        // empty.
        field(1).performTextReplacement("sk-bad")
        tap("测试连接"); seen("API Key 无效", substring = true)
        assertEquals("", stored().aiApiKey)
    }

    @Test
    fun refreshesBindsAndAppliesOnCloudChannel() {
        // Before binding, the gateway answers with 401.
        seen("401", substring = true) // loaded on entry, before this device is bound
        tap("绑定本机"); seen("本机绑定成功")
        waitFor { stored().cloudDeviceToken.isNotBlank() }
        seen("BOUND · POSTPAID")
        tap("申请开通"); seen("PENDING · 今日已申请 1 次")
        // A second application sent straight through aiRouter, outside the UI, which the refresh
        // then counts.
        runBlocking { app.aiRouter.submitCloudApplication(app, gateway.baseUrl, ID, "张三") }
        tap("刷新状态"); seen("PENDING · 今日已申请 2 次")
    }

    @Test
    fun setsAndResetsExamRetries() {
        // Sets the maximum exam retries to 7; "恢复默认" brings it back to 3.
        tap("考试最大重试"); tap("7")
        waitFor { stored().examMaxRetries == 7 }
        seen("7 次")
        tap("考试最大重试"); tap("恢复默认")
        waitFor { stored().examMaxRetries == 3 }
    }

    @Test
    fun togglesEachStoredSwitch() {
        // Each predicate holds once the row's single tap has flipped the stored value from its
        // seeded default.
        listOf<Pair<String, (AppSettings) -> Boolean>>(
            "考试自动交卷" to { !it.autoSubmitExam },
            "隐藏网页面板" to { !it.hideWebPanel },
            "悬浮窗保持唤醒" to { it.keepAwakeOverlay },
        ).forEach { (row, flipped) -> tap(row); waitFor { flipped(stored()) } }
    }

    @Test
    fun themeAndAccentFollowTheChoice() {
        val window = compose.activity.window
        val bars = WindowCompat.getInsetsController(window, window.decorView)
        // The default theme starts with light status-bar appearance; choosing dark turns it off.
        waitFor { bars.isAppearanceLightStatusBars }
        tap("深色")
        waitFor { stored().themeMode == ThemeMode.DARK && !bars.isAppearanceLightStatusBars }
        tap("翠绿")
        waitFor { stored().accentColor == AccentColor.GREEN && count(hasText("翠绿") and hasContentDescription("已选")) == 1 }
    }

    @Test
    fun reLoginsSilentlyAndLogsOut() {
        // Fails first because the seeded settings hold no password.
        tap("静默重新登录"); seen("静默重登失败或未保存密码") // no password kept
        prefs { it.copy(password = "pw") }
        tap("静默重新登录"); seen("静默重登成功")
        waitFor { stored().authToken.isNotBlank() }
        tap("退出登录"); seen("已退出当前账号")
        // Logging out clears both the user name and the session token.
        assertEquals(listOf("", ""), stored().let { listOf(it.userName, it.authToken) })
        seen("未登录学员账号")
    }

    @Test
    fun checksForUpdateBothWays() {
        tap("检查更新"); seen("当前已是最新版本")
        // Publishes a release one version code above the running build with a 4096-byte payload,
        // so the next check offers it.
        gateway.publish(BuildConfig.VERSION_CODE + 1, "9.9.9", "修复若干问题", false, ByteArray(4096) { it.toByte() })
        tap("检查更新"); seen("修复若干问题")
        // "稍后" dismisses the offer, and a later check shows it again.
        tap("稍后"); waitFor { count(hasText("修复若干问题")) == 0 }
        tap("检查更新"); seen("立即更新")
        tap("立即更新"); waitFor { count(hasText("修复若干问题")) == 0 }
        // The installer starts once the download, on another thread, has finished.
        var installer: Intent? = null
        waitFor {
            installer = generateSequence { shadowOf(compose.activity).nextStartedActivity }
                .firstOrNull { it.type == "application/vnd.android.package-archive" }
            installer != null
        }
        // The installer intent's URI ends with the file name in the cache directory, whose size
        // must equal the 4096 published bytes.
        assertEquals(4096L, File(app.cacheDir, installer!!.data!!.lastPathSegment!!).length())
    }

    @Test
    fun resetsOnboarding() {
        tap("重置新手指引")
        waitFor { !stored().onboardingCompleted }
        seen("已重置，下次启动将自动弹出指引")
    }

    @Test
    fun feedbackRowShowsDotWhileReplyUnread() {
        val dot = hasContentDescription("有新回复")
        assertEquals(0, count(dot))
        // A reply newer than the last read time (2000 > 1000 ms) counts as unread and shows the
        // dot.
        prefs { it.copy(feedbackLatestReplyAtMs = 2000, feedbackLastReadAtMs = 1000) }
        waitFor { count(dot) == 1 }
        tap("问题反馈") // the feedback screen marks the reply read
        waitFor { !stored().hasUnreadFeedbackReply }
        compose.onNodeWithContentDescription("返回").performClick()
        // Waits for the settings screen to be back before counting dots.
        seen("开发者模式")
        assertEquals(0, count(dot))
    }

    @Test
    fun developerModeShowsDebugRowWhileOn() {
        // DEBUG_ROW's text is also the label of the hide-web-panel switch, so one node exists
        // before developer mode and developer mode adds a second.
        assertEquals(1, count(hasText(DEBUG_ROW)))
        tap("开发者模式"); waitFor { stored().developerModeEnabled && count(hasText(DEBUG_ROW)) == 2 }
        compose.onAllNodes(hasText(DEBUG_ROW))[1].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The second node turns hideWebPanel off.
        waitFor { !stored().hideWebPanel }
        tap("开发者模式"); seen("已关闭开发者模式")
        waitFor { !stored().developerModeEnabled && count(hasText(DEBUG_ROW)) == 1 }
    }

    private companion object {
        const val ID = "510101199001011234"
        const val DEBUG_ROW = "隐藏网页面板"
    }
}
