/*
 * Tests the app's study engine from the sides that the page and the system reach. Status reports
 * and anomalies arrive through BridgeJsInterface, and the page's AI request arrives through
 * GmJsInterface. The single WebView moves between host views and the service overlay. After each
 * step the main looper is run with idle() before anything is asserted; the status helper does this
 * itself. Results are read from engine.state, engine.logs and engine.pendingAnomaly, while service
 * starts, stops and notifications are checked through Robolectric shadows.
 */
package xin.coren.yipharm.service

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AiApiFormat
import xin.coren.yipharm.data.AiChannelMode
import xin.coren.yipharm.data.AiSearchMode
import xin.coren.yipharm.stubs.KeystoreStub
import xin.coren.yipharm.stubs.LlmStub

@RunWith(RobolectricTestRunner::class)
class StudyEngineHolderTest {
    private lateinit var app: YiPharmApp
    /**
     * A getter, so it reads the engine of the app assigned in setUp.
     */
    private val engine get() = app.studyEngine
    /**
     * Compared with the component class of the started and stopped service intents.
     */
    private val serviceName = StudySessionService::class.java.name

    @Before
    fun setUp() {
        KeystoreStub.install()
        app = ApplicationProvider.getApplicationContext()
    }

    private fun looper() = shadowOf(Looper.getMainLooper())
    private fun idle() = looper().idle()

    /**
     * Builds a status JSON from the pairs and hands it to the bridge as the page would. It then
     * runs the main looper so the update is applied before the test reads state.
     */
    private fun status(vararg fields: Pair<String, Any>) {
        engine.BridgeJsInterface().onStatusUpdate(JSONObject(mapOf(*fields)).toString())
        idle()
    }

    @Test
    fun statusReportUpdatesStateAndRaisesDoneAfterLastPhase() {
        status("allInOneEnabled" to true, "allInOnePhase" to "specialized-exam", "serviceActive" to true, "summary" to "正在答题", "hasVideo" to true, "videoCurrentTime" to 12.5)
        val s = engine.state.value
        assertTrue(s.allInOneEnabled && s.serviceActive && s.hasVideo)
        assertEquals("specialized-exam" to "正在答题", s.allInOnePhase to s.summary)
        assertEquals(12.5, s.videoCurrentTime, 0.0)
        // A report with serviceActive true starts StudySessionService.
        assertEquals(serviceName, shadowOf(app).nextStartedService.component?.className)
        // Stopping before the last phase is no completion.
        status("allInOneEnabled" to false)
        assertNull(engine.pendingAnomaly.value)
        // public-exam counts as the last phase, so switching off after it raises all_in_one_done.
        status("allInOneEnabled" to true, "allInOnePhase" to "public-exam", "serviceActive" to true)
        status("allInOneEnabled" to false, "serviceActive" to false)
        assertEquals("all_in_one_done", engine.pendingAnomaly.value?.kind)
    }

    @Test
    fun anomalyReachesLogNotificationAndDialogAndLoginExpiredStopsTask() {
        status("allInOneEnabled" to true, "allInOnePhase" to "public-video", "serviceActive" to true)
        // login_expired stops the running task and the service at once. It also produces the log
        // entry, the anomaly for the dialog and the notification checked below.
        engine.BridgeJsInterface().onAnomaly("login_expired", "登录状态已失效", "请重新登录")
        val s = engine.state.value
        assertFalse(s.allInOneEnabled || s.serviceActive)
        assertEquals("登录状态已失效", s.summary)
        assertEquals(serviceName, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(engine.logs.value.any { it.level == LogLevel.ALERT && it.detail == "请重新登录" })
        assertEquals("login_expired", engine.pendingAnomaly.value?.kind)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() also asserts that exactly one notification was posted.
        assertEquals("登录状态已失效", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // The same alert again within 20 s is dropped.
        engine.BridgeJsInterface().onAnomaly("login_expired", "登录状态已失效", "请重新登录")
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun pageChatCompletionRequestIsAnsweredThroughAiRouter() {
        LlmStub("sk-test").use { llm ->
            runBlocking {
                app.preferences.update {
                    // BYOK with the OPENAI format and search off, aimed at the LLM stub; aiModel
                    // is checked later as the model the stub received.
                    it.copy(aiChannelMode = AiChannelMode.BYOK, aiBaseUrl = llm.baseUrl, aiApiKey = "sk-test", aiModel = "stub-chat", aiFormat = AiApiFormat.OPENAI, aiSearchMode = AiSearchMode.OFF)
                }
            }
            val wv = engine.getOrCreateWebView()
            idle()
            val messages = JSONArray().put(JSONObject().put("role", "user").put("content", "1. （单选题）阿司匹林属于\nA. 解热镇痛药\nB. 抗生素"))
            val req = JSONObject().put("method", "POST").put("url", "https://api.deepseek.com/chat/completions")
                .put("data", JSONObject().put("messages", messages).toString())
            // Runs the main looper for up to five seconds; gives the script that answers request [id], if one comes.
            fun callback(id: Int): String? {
                // 100 rounds of draining with a 50 ms sleep make the five seconds. The sleep
                // leaves time for results posted from outside the main looper.
                repeat(100) {
                    // Reads the last evaluated script after every task, so a matching one is seen
                    // even if later tasks evaluate others. return leaves callback from inside the
                    // inline lambdas.
                    while (!looper().isIdle) looper().runOneTask().let { shadowOf(wv).lastEvaluatedJavascript }
                        ?.takeIf { "__YIPHARM_XHR_CALLBACK__($id" in it }?.let { return it }
                    Thread.sleep(50)
                }
                return null
            }
            // The request is answered for a page on this host; the later load of another host
            // shows the contrast.
            wv.loadUrl("https://zyys.ihehang.com/")
            engine.GmJsInterface().xmlhttpRequest(7, req.toString())
            val js = callback(7)!!
            assertTrue(js.contains("\"onload\"") && js.contains("1.A"))
            assertEquals("stub-chat", llm.lastRequest?.optString("model"))
            // A page on another host gets no request through the app.
            wv.loadUrl("https://example.com/")
            engine.GmJsInterface().xmlhttpRequest(6, req.toString())
            // null means five seconds went by with no answer for id 6.
            assertNull(callback(6))
        }
    }

    @Test
    fun webViewMovesBetweenParkingStudyAndOverlayHosts() {
        val parking = FrameLayout(app)
        val study = FrameLayout(app)
        // The parking host is set before the WebView exists, so the new WebView is placed in it.
        engine.setInAppParkingHost(parking)
        val wv = engine.getOrCreateWebView()
        idle()
        assertSame(parking, wv.parent)
        engine.attachToStudyScreen(study)
        idle()
        assertSame(study, wv.parent)
        engine.parkWebViewInBackgroundHost()
        idle()
        assertSame(parking, wv.parent)

        ShadowSettings.setCanDrawOverlays(true)
        // With overlay permission granted, starting the service moves the WebView into a new
        // parent, the overlay, and makes the service foreground.
        val service = Robolectric.buildService(StudySessionService::class.java).create().startCommand(0, 1)
        idle()
        val overlay = wv.parent
        assertNotSame(parking, overlay)
        assertTrue(engine.state.value.isServiceForeground)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // MainActivity.onStart takes it back, onStop with a task running hands it to the overlay.
        engine.restoreWebViewToActiveHost()
        idle()
        assertSame(parking, wv.parent)
        // The service is still running, so the WebView returns to that same overlay parent.
        engine.moveWebViewToOverlayIfAvailable()
        idle()
        assertSame(overlay, wv.parent)
        // Destroying the service ends the foreground state and returns the WebView to the parking
        // host.
        service.destroy()
        idle()
        assertFalse(engine.state.value.isServiceForeground)
        assertSame(parking, wv.parent)
    }
}
