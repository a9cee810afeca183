/*
 * Launches MainActivity through ActivityScenario with seeded settings and checks the main screen's
 * paths: onboarding versus home, dock tabs and the red dot, a forced update that downloads and
 * starts the installer, no update when none is newer, the anomaly dialog's two targets, the
 * keep-alive rows and the log tab. Before each test the updater and the API client get their base
 * addresses, and each start writes settings before the launch. Every scenario started is kept in a
 * list and closed in stop along with the gateway. Intents the app starts are read off
 * Robolectric's queue.
 */
package xin.coren.yipharm

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import xin.coren.yipharm.data.AppSettings
import xin.coren.yipharm.network.AppUpdater
import xin.coren.yipharm.network.SclpaApiClient
import xin.coren.yipharm.service.LogLevel
import xin.coren.yipharm.stubs.CloudGatewayStub
import xin.coren.yipharm.stubs.KeystoreStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class MainActivityTest {
    @get:Rule(order = Int.MIN_VALUE)
    val settled = SettledMainThread()

    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * One gateway per test, closed in stop.
     */
    private val gateway = CloudGatewayStub()
    private val app get() = ApplicationProvider.getApplicationContext<YiPharmApp>()

    @Before
    fun pointAtStandIns() {
        KeystoreStub.install()
        AppUpdater.baseUrl = gateway.baseUrl
        // The same address that the update test later expects to fail on.
        SclpaApiClient.baseUrl = "http://127.0.0.1:9"
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun stop() {
        scenarios.forEach { it.close() }
        gateway.close()
    }

    /**
     * seed runs after onboardingCompleted and cloudBaseUrl are set, so it can still override them;
     * e.g. start { it.copy(feedbackLatestReplyAtMs = 2_000) } keeps both and adds the reply time.
     */
    private fun start(onboarded: Boolean = true, seed: (AppSettings) -> AppSettings = { it }): ActivityScenario<MainActivity> {
        runBlocking { app.preferences.update { seed(it.copy(onboardingCompleted = onboarded, cloudBaseUrl = gateway.baseUrl)) } }
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    /**
     * Substring match, so "发现新版本" also finds "发现新版本 v0.2.0".
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * nextStartedActivity takes each intent off the queue and generateSequence stops at the first
     * null, so a call returns only intents started since the last call.
     */
    private fun startedIntents() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun firstStartOpensOnboardingLaterStartsOpenHome() {
        // use closes the first scenario before the second launch reads the onboarded flag.
        start(onboarded = false).use {
            waitFor("欢迎使用易药师")
            // No dock while an overlay page shows.
            assertTrue(compose.onAllNodesWithText("首页").fetchSemanticsNodes().isEmpty())
        }
        start(onboarded = true).use {
            waitFor("四川省执业药师继续教育")
            assertFalse(shown("欢迎使用易药师"))
        }
    }

    @Test
    fun dockSwitchesTabsAndSettingsShowsRedDotWhileReplyUnread() {
        // The latest reply time 2_000 is after the last read at 1_000, so the reply is unread and
        // the dot shows; raising the last read to 2_000 below makes them equal and clears it.
        start { it.copy(feedbackLatestReplyAtMs = 2_000, feedbackLastReadAtMs = 1_000) }
        waitFor("四川省执业药师继续教育")
        compose.onNodeWithContentDescription("红点").assertExists()
        click("题库")
        waitFor("题库与日志")
        assertFalse(shown("四川省执业药师继续教育"))
        click("首页")
        waitFor("四川省执业药师继续教育")
        runBlocking { app.preferences.update { it.copy(feedbackLastReadAtMs = 2_000) } }
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("红点").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun newerVersionOpensForcedUpdateWhichDownloadsAndInstalls() {
        // Bytes cycle through 0..250 rather than repeating one value, so the byte-by-byte compare
        // below also checks their order.
        val apk = ByteArray(40_000) { (it % 251).toByte() }
        // Version code one above the build's, so the update counts as newer.
        gateway.publish(BuildConfig.VERSION_CODE + 1, "0.2.0", "修复若干问题", true, apk)
        start()
        waitFor("发现新版本 v0.2.0")
        click("立即更新")
        waitFor("立即安装")
        assertArrayEquals(apk, File(app.cacheDir, "yipharm-update.apk").readBytes())
        val install = startedIntents().single { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Progress runs from above 0 up to exactly 1.
        val progress = mutableListOf<Float>()
        // Downloads again directly to collect the progress values the screen flow does not expose.
        runBlocking { AppUpdater.downloadApk(app, "${gateway.baseUrl}/v1/app/apk") { progress += it } }.getOrThrow()
        // At least two values, never decreasing, ending exactly at 1f.
        assertTrue(progress.size > 1 && progress.zipWithNext().all { (a, b) -> a <= b } && progress.last() == 1f)
    }

    @Test
    fun noNewerVersionOpensNothingAndUnreachableGatewayFails() {
        // Same version code as the build, so checkUpdate returns null rather than an update.
        gateway.publish(BuildConfig.VERSION_CODE, "0.1.0", "当前版本", true, ByteArray(1))
        assertNull(runBlocking { AppUpdater.checkUpdate(1) }.getOrThrow())
        start()
        waitFor("四川省执业药师继续教育")
        // Lets any dialog from the launch-time check compose before asserting it is absent.
        compose.waitForIdle()
        assertFalse(shown("发现新版本"))
        AppUpdater.baseUrl = "http://127.0.0.1:9"
        // An unreachable gateway comes back as a failed Result, not a thrown exception.
        assertTrue(runBlocking { AppUpdater.checkUpdate(2) }.isFailure)
    }

    @Test
    fun anomalyDialogLeadsToLoginOrStudyTab() {
        start()
        waitFor("四川省执业药师继续教育")
        // login_expired offers the login page; exam_stuck below offers the study tab instead.
        app.studyEngine.raiseAnomaly("login_expired", "登录已失效", "请重新登录学员账号")
        waitFor("前往登录")
        click("前往登录")
        waitFor("学员登录")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("四川省执业药师继续教育")
        app.studyEngine.raiseAnomaly("exam_stuck", "考试卡住", "页面长时间无响应")
        waitFor("查看学习页")
        click("查看学习页")
        // "后退" is the back icon in the study screen's top bar, so its presence shows that tab
        // opened.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("后退").fetchSemanticsNodes().isNotEmpty() }
        // The anomaly dialog must be gone once its button was used.
        assertFalse(shown("考试卡住"))
    }

    @Test
    fun homeKeepAliveRowsOpenSettingsAndHideOnceGranted() {
        val scenario = start()
        waitFor("后台保活体检")
        assertTrue(shown("通知权限未开启") && shown("悬浮保活权限未开启") && shown("电池优化白名单未加入"))
        compose.onNodeWithText("通知权限未开启").performScrollTo().performClick()
        // Exactly one notification-settings intent, and it must carry this app's package.
        val intent = startedIntents().single { it.action == Settings.ACTION_APP_NOTIFICATION_SETTINGS }
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // All three checks are granted here: notification permission, overlay and battery
        // optimisation.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        // Dropping to CREATED and back to RESUMED makes the activity resume again, after which the
        // keep-alive section is expected to disappear.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(5_000) { !shown("后台保活体检") }
    }

    @Test
    fun logTabFiltersAlertsCopiesAndClears() {
        start()
        waitFor("四川省执业药师继续教育")
        // Cleared first so only the two entries appended below are shown.
        app.studyEngine.clearLogs()
        app.studyEngine.appendLog(LogLevel.INFO, "开始学习专业课", "第一节")
        app.studyEngine.appendLog(LogLevel.ALERT, "登录已失效", "需要重新登录")
        click("题库")
        waitFor("开始学习专业课")
        // Filters to ALERT entries; the toggle's label then changes to "查看全部日志".
        click("仅看异常告警")
        waitFor("查看全部日志")
        assertTrue(shown("登录已失效") && !shown("开始学习专业课"))
        compose.onNodeWithContentDescription("复制日志").performClick()
        // The clip must exist; the test expects it to hold the INFO entry too, though the view
        // shows only alerts.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue("开始学习专业课" in clip && "登录已失效" in clip)
        compose.onNodeWithContentDescription("清空日志").performClick()
        // After clearing, the empty-log message shows.
        waitFor("暂无运行日志")
    }
}
