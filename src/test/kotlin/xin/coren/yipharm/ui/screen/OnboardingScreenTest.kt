/*
 * Steps through the three-page onboarding flow of MainActivity on a first start. It checks page
 * navigation, a detour to login and back, and that finishing is stored. seededStart stores
 * settings with onboarding unfinished and registers one account on PortalStub before the activity
 * launches. Checks match text by substring and poll up to 10 s for it to appear.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xin.coren.yipharm.MainActivity
import xin.coren.yipharm.SettledMainThread
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AppSettings
import xin.coren.yipharm.network.SclpaApiClient
import xin.coren.yipharm.stubs.PortalStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class OnboardingScreenTest {
    @get:Rule(order = Int.MIN_VALUE)
    val settled = SettledMainThread()

    /**
     * Started at construction and stopped after each test.
     */
    private val portal = PortalStub().start()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<YiPharmApp>()

    // A first start: onboarding not yet finished.
    @get:Rule
    val rules = seededStart(compose) { app ->
        SclpaApiClient.baseUrl = portal.baseUrl
        portal.addAccount(PortalStub.Account("510101199001011234", "pw", "张三", "13800000000", listOf("2024")))
        app.preferences.update { AppSettings(onboardingCompleted = false, cloudBaseUrl = "http://127.0.0.1:9") }
    }

    @After
    fun stop() = portal.stop()

    /**
     * Substring matching, so a phrase inside a longer line still counts.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun stepsForwardAndBack() {
        waitFor("欢迎使用易药师")
        // Forward replaces the welcome page; back restores it.
        click("下一步")
        assertTrue(shown("全能托管 vs 专项任务") && !shown("欢迎使用易药师"))
        click("上一步")
        assertTrue(shown("欢迎使用易药师") && shown("一键全能托管"))
        click("下一步")
        click("下一步")
        // The last page offers both logging in and finishing.
        assertTrue(shown("去登录") && shown("开始使用"))
    }

    @Test
    fun sendsToLoginAndReturnsLoggedIn() {
        waitFor("欢迎使用易药师")
        click("下一步")
        click("下一步")
        // Login opens over the flow; after a successful login the flow returns to its first page.
        click("去登录")
        waitFor("立即登录")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("510101199001011234")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("pw")
        click("立即登录")
        waitFor("欢迎使用易药师")
        click("下一步")
        click("下一步")
        // Once logged in, the last page shows the user's name instead of the login button.
        waitFor("张三")
        assertTrue(!shown("去登录"))
    }

    @Test
    fun finishStoresItAndNextStartOpensHome() {
        waitFor("欢迎使用易药师")
        repeat(2) { click("下一步") }
        click("开始使用")
        waitFor("四川省执业药师继续教育")
        assertTrue(runBlocking { app.preferences.current().onboardingCompleted })
        // Recreating the activity makes it read the stored flag again, so home must come up
        // without the welcome page.
        compose.activityRule.scenario.recreate()
        waitFor("四川省执业药师继续教育")
        // Gives anything shown late after recreation time to appear before the final check.
        Thread.sleep(500)
        compose.waitForIdle()
        assertTrue(!shown("欢迎使用易药师"))
    }
}
