/*
 * Drives MainActivity under Robolectric through the feedback flow: a reply found by the
 * launch-time poll turns into one notification, an unread reply shows a red dot until the feedback
 * list is opened, and sending checks that text is required and that the diagnostics leave out the
 * stored secrets. The rule chain seeds settings, submits an earlier feedback and has the gateway
 * answer it, all before the compose rule launches the activity. That order lets the poll started
 * at launch find the reply. The gateway is shared by the setup and the tests and is closed when
 * each test ends.
 */
package xin.coren.yipharm

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xin.coren.yipharm.data.AppSettings
import xin.coren.yipharm.network.AppUpdater
import xin.coren.yipharm.network.FeedbackClient
import xin.coren.yipharm.stubs.CloudGatewayStub
import xin.coren.yipharm.stubs.KeystoreStub

// A tall screen, so that the feedback list below the form is composed without scrolling.
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    /**
     * Lowest order, so it is applied before every other rule of this class.
     */
    @get:Rule(order = Int.MIN_VALUE)
    val settled = SettledMainThread()

    private val gateway = CloudGatewayStub()
    /**
     * A getter, so each use asks for the application context again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<YiPharmApp>()
    /**
     * Only created here; the chain below wraps it, so the activity launches after the seeding in
     * evaluate.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // Before MainActivity starts: fresh settings with secrets (the DataStore outlives a test), and an earlier
    // feedback of this device answered on the gateway.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Installed first, before any settings holding secrets are written.
                KeystoreStub.install()
                AppUpdater.baseUrl = gateway.baseUrl
                prefs { AppSettings(onboardingCompleted = true, userName = "张三", password = SECRETS[0], aiApiKey = SECRETS[1], cloudDeviceToken = SECRETS[2], cloudBaseUrl = gateway.baseUrl) }
                // getOrThrow stops setup if the submission fails; the returned id is what the
                // gateway's reply is attached to.
                val id = runBlocking { FeedbackClient.submitFeedback(app, app, stored(), "视频无法播放", false) }.getOrThrow().id
                gateway.reply(id, REPLY, REPLY_AT)
                // The gateway closes even when the test fails.
                try { base.evaluate() } finally { gateway.close() }
            }
        }
    }).around(compose)

    private fun prefs(f: (AppSettings) -> AppSettings) = runBlocking { app.preferences.update(f) }
    private fun stored() = runBlocking { app.preferences.current() }
    /**
     * Waits up to 30 seconds and throws if cond is still false.
     */
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(30_000, cond)
    private fun seen(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun dots() = compose.onAllNodes(hasContentDescription("红点")).fetchSemanticsNodes().size
    private fun openFeedback() {
        compose.onNodeWithText("设置").performClick()
        // Scrolled to first, since the entry may sit below the visible part of the settings list.
        compose.onNodeWithText("问题反馈").performScrollTo().performClick()
    }

    @Test
    fun pollStartedAtLaunchNotifiesANewReplyOnce() {
        val notifications = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        waitFor { stored().feedbackNotifiedReplyAtMs == REPLY_AT && notifications.allNotifications.isNotEmpty() }
        assertEquals(REPLY, notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        // The next poll finds the same reply: the lowered latest time is raised again, with no second notification.
        prefs { it.copy(feedbackLatestReplyAtMs = 0) }
        runBlocking {
            // runBlocking waits for its children, so the loop is cancelled once the latest time is
            // back, or the block would not return.
            val poll = launch { feedbackPollLoop(app, compose.activity) }
            withTimeout(30_000) { while (app.preferences.current().feedbackLatestReplyAtMs != REPLY_AT) delay(50) }
            poll.cancel()
        }
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun listShowsTheReplyAndOpeningMarksItRead() {
        // The reply from setup is unread at launch, so exactly one red dot shows.
        waitFor { stored().hasUnreadFeedbackReply && dots() == 1 }
        openFeedback()
        seen("视频无法播放")
        seen(REPLY)
        // Opening the list alone clears the unread flag; the dot goes only after going back.
        waitFor { !stored().hasUnreadFeedbackReply }
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor { dots() == 0 }
    }

    @Test
    fun sendsFeedbackWithSanitisedDiagnosticsAndRefusesBlankText() {
        openFeedback()
        compose.onNodeWithText("发送反馈").performClick()
        // The first send has blank text and must show the prompt instead of sending.
        seen("请输入反馈内容")
        compose.onNode(hasSetTextAction()).performTextInput("闪退了")
        compose.onNodeWithText("发送反馈").performClick()
        seen("反馈已提交，感谢你的建议")
        // The last stored entry is this test's feedback, sent after the one from setup.
        val sent = gateway.feedback.values.last()
        assertEquals("闪退了", sent.getString("content"))
        assertEquals("=== 易药师脱敏诊断信息 ===", sent.getString("diagnostics").lines().first())
        // Searches the whole sent object, content and diagnostics alike; the failure message names
        // the secret found.
        SECRETS.forEach { assertFalse(it, sent.toString().contains(it)) }
    }

    private companion object {
        const val REPLY = "已修复，请更新到最新版本"
        const val REPLY_AT = 1_700_000_000_000L
        val SECRETS = listOf("Secret#Pw9", "sk-secret-key", "device-token-1")
    }
}
