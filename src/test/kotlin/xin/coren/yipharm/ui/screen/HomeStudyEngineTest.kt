/*
 * Launches MainActivity as a logged-in, onboarded user and checks how the home screen's buttons
 * drive the study engine and the year selection. setUp logs in through PortalStub and stores the
 * token and year in the settings, then launches the activity. tearDown closes the activity before
 * stopping the portal. The tests read the engine's state flow and Robolectric's record of started
 * and stopped services, and await polls the main looper until a condition holds.
 */
package xin.coren.yipharm.ui.screen

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xin.coren.yipharm.MainActivity
import xin.coren.yipharm.SettledMainThread
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.AppUpdater
import xin.coren.yipharm.network.SclpaApiClient
import xin.coren.yipharm.service.StudySessionService
import xin.coren.yipharm.stubs.KeystoreStub
import xin.coren.yipharm.stubs.PortalStub

@RunWith(RobolectricTestRunner::class)
class HomeStudyEngineTest {
    @get:Rule(order = Int.MIN_VALUE)
    val settled = SettledMainThread()

    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Started at construction, before setUp registers the account.
     */
    private val portal = PortalStub().start()
    private lateinit var app: YiPharmApp
    private val engine get() = app.studyEngine
    /**
     * Compared with the component of the intents the app starts and stops for the all-in-one task.
     */
    private val serviceName = StudySessionService::class.java.name

    @Before
    fun setUp() {
        KeystoreStub.install()
        app = ApplicationProvider.getApplicationContext()
        SclpaApiClient.baseUrl = portal.baseUrl
        // Keeps the update check away from the portal.
        AppUpdater.baseUrl = "http://127.0.0.1:9"
        portal.addAccount(PortalStub.Account("510100199001011234", "pw123456", "张三", "13800000000", listOf("2025", "2024")))
        runBlocking {
            val login = app.apiClient.login("510100199001011234", "pw123456")
            app.preferences.update {
                it.copy(onboardingCompleted = true, idCard = "510100199001011234", userName = "张三", authToken = login.token, selectedYear = "2025", cloudBaseUrl = "http://127.0.0.1:9")
            }
        }
        // Launched last, so the activity reads settings that already hold the token and the
        // completed onboarding.
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun tearDown() {
        scenario.close()
        portal.stop()
    }

    /**
     * Scrolls the node into view, then clicks it through semantics.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun await(condition: () -> Boolean) {
        // Up to 100 rounds of 50 ms, about 5 s, each draining the main looper before the check.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        // Checks once more, so a timeout fails with an assertion instead of returning silently.
        assertTrue(condition())
    }

    @Test
    fun homeStartsAndStopsAllInOneAndSingleTaskEachLockingTheOtherOut() {
        click("一键全自动刷课（含考试）")
        assertTrue(engine.state.value.allInOneEnabled)
        assertEquals(serviceName, shadowOf(app).nextStartedService.component?.className)
        // While all-in-one runs, a single-task button starts nothing: activeSingleTask stays
        // empty.
        click("公需课视频")
        assertEquals("", engine.state.value.activeSingleTask)
        click("停止全能托管")
        assertFalse(engine.state.value.allInOneEnabled)
        assertEquals(serviceName, shadowOf(app).nextStoppedService.component?.className)

        // With everything stopped, the single task starts, and all-in-one is then refused when
        // called on the engine directly.
        click("公需课视频")
        assertEquals("public-video", engine.state.value.activeSingleTask)
        assertFalse(engine.startAllInOne())
        click("停止专项任务（公需课视频）")
        assertFalse(engine.state.value.isAnyTaskRunning)

        // An empty user name counts as logged out, so the all-in-one button leads to the login
        // screen and starts no task.
        runBlocking { app.preferences.update { it.copy(userName = "") } }
        await { app.preferences.settingsState.value.userName.isEmpty() }
        click("一键全自动刷课（含考试）")
        rule.onNodeWithText("学员登录").assertExists()
        assertFalse(engine.state.value.isAnyTaskRunning)
    }

    @Test
    fun choosingAYearOnHomeAndTheStudyYearScreenSwitchesThePlatformYear() {
        // Two years, because the account offers 2025 and 2024; the year choices can be used only
        // once they have loaded.
        await { engine.availableYears.value.size == 2 }
        click("2024年度")
        awaitYear("2024")
        click("选择学习年度")
        click("2025 年度")
        awaitYear("2025")
    }

    private fun awaitYear(year: String) {
        // A switch counts as done only when both the stored year and the WebView's last loaded URL
        // name it; idling 2 s then outlasts the 1.5 s hold.
        await {
            runBlocking { app.preferences.current().selectedYear } == year &&
                shadowOf(engine.getOrCreateWebView()).lastLoadedUrl.orEmpty().contains("year=$year")
        }
        // switchStudyYear holds the switch for 1.5 s before it takes the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }
}
