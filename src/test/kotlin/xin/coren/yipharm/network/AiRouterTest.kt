/*
 * Tests the app's AiRouter in three areas. It answers the page's chat-completion request on the
 * cloud channel and with the user's own key. It reports a missing key and a bad gateway address.
 * It handles the cloud application, binding and status calls. setUp resets settings to defaults.
 * askFromPage writes the settings, runs an XmlHttpRequestJob, then drains the main looper to find
 * the script that answers the page.
 */
package xin.coren.yipharm.network

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AiApiFormat
import xin.coren.yipharm.data.AiChannelMode
import xin.coren.yipharm.data.AppSettings
import xin.coren.yipharm.service.XmlHttpRequestJob
import xin.coren.yipharm.stubs.CloudGatewayStub
import xin.coren.yipharm.stubs.KeystoreStub
import xin.coren.yipharm.stubs.LlmStub

@RunWith(RobolectricTestRunner::class)
class AiRouterTest {
    /**
     * JUnit builds a new instance per test, so each test gets fresh gateway and LLM servers, both
     * closed in tearDown.
     */
    private val gateway = CloudGatewayStub()
    private val llm = LlmStub("sk-test")
    private lateinit var app: YiPharmApp
    /**
     * A getter rather than a stored field, so it reads aiRouter from the app assigned in setUp.
     */
    private val router get() = app.aiRouter

    @Before
    fun setUp() {
        KeystoreStub.install()
        app = ApplicationProvider.getApplicationContext()
        runBlocking { app.preferences.update { AppSettings() } } // the DataStore outlives a test
    }

    @After
    fun tearDown() {
        gateway.close()
        llm.close()
    }

    /** The page engine's request for chat completions, run by XmlHttpRequestJob; returns the script handed back to the page. */
    private fun askFromPage(change: (AppSettings) -> AppSettings): String = runBlocking {
        // These base settings go in first and change is applied after them, so a test's own values
        // override them, as with aiApiKey = "" in the missing-key test.
        app.preferences.update { change(it.copy(idCard = ID, cloudBaseUrl = gateway.baseUrl, aiPresetId = "custom", aiBaseUrl = llm.baseUrl + "/", aiApiKey = "sk-test")) }
        val engine = app.studyEngine
        // The WebView must exist before the job runs, because the answering script is evaluated on
        // it and shadowOf(webView) records it.
        val webView = engine.getOrCreateWebView()
        // The request id 7 is the one the answering script carries as __YIPHARM_XHR_CALLBACK__(7.
        XmlHttpRequestJob(engine, REQUEST, engine.GmJsInterface(), 7).run()
        // Settings changes also send scripts to the page: keep each script run, and take the request's callback.
        val looper = shadowOf(Looper.getMainLooper())
        val scripts = mutableListOf<String?>()
        // Runs one main-looper task at a time and records the last evaluated script after each,
        // since a later task may evaluate another script over it.
        while (!looper.isIdle) scripts += looper.runOneTask().let { shadowOf(webView).lastEvaluatedJavascript }
        // last takes the final script for id 7 and throws if none came.
        scripts.filterNotNull().last { "__YIPHARM_XHR_CALLBACK__(7" in it }
    }

    @Test
    fun pageRequestIsAnsweredOnCloudChannelAndOwnKeyInBothFormats() {
        // The cloud channel binds this device on first use, sends the parsed questions and trims the answers to their options.
        val cloud = askFromPage { it.copy(aiChannelMode = AiChannelMode.CLOUD) }
        // The two questions in REQUEST are expected back as "1.A" and "2.ABC", the single-choice
        // answer and the multiple-choice answer.
        assertTrue(cloud, cloud.contains("\"onload\"") && cloud.contains("1.A") && cloud.contains("2.ABC"))
        val token = runBlocking { app.preferences.current() }.cloudDeviceToken
        assertTrue(token.isNotBlank())
        // After the one cloud question, the bound device shows exactly one request in its monthly
        // usage.
        assertEquals(1, runBlocking { router.fetchCloudStatus(app, gateway.baseUrl, ID, token) }.getOrThrow().monthlyUsage.requestCount)
        // Each API format is sent to the same LLM stub; only the Anthropic form puts max_tokens in
        // the request body.
        for (format in AiApiFormat.entries) {
            val js = askFromPage { it.copy(aiChannelMode = AiChannelMode.BYOK, aiFormat = format) }
            assertTrue(js, js.contains("\"onload\"") && js.contains("1.A") && js.contains("2.A"))
            assertEquals(format == AiApiFormat.ANTHROPIC, llm.lastRequest!!.has("max_tokens"))
        }
    }

    @Test
    fun missingKeyAndInvalidGatewayAreReportedWithTheirMessages() {
        val noKey = askFromPage { it.copy(aiChannelMode = AiChannelMode.BYOK, aiApiKey = "") }
        assertTrue(noKey, noKey.contains("\"onerror\"") && noKey.contains("未配置 AI API Key"))
        // A gateway address without a scheme is refused with this message.
        assertTrue(askFromPage { it.copy(aiChannelMode = AiChannelMode.CLOUD, cloudBaseUrl = "gateway.local") }.contains("云端网关地址无效"))
        // A key made only of a space counts as no key.
        assertEquals("请先填写 API Key", runBlocking { router.fetchModels(AppSettings(aiApiKey = " ")) }.exceptionOrNull()?.message)
    }

    @Test
    fun applicationsAreCountedPerDayAndStatusNeedsTheBoundToken() = runBlocking<Unit> {
        // The first application of the day leaves 2, so three are allowed per day: two more
        // succeed and the fourth is refused.
        assertEquals("申请已提交，今日还可申请 2 次", router.submitCloudApplication(app, gateway.baseUrl, ID, "张三").getOrThrow())
        repeat(2) { router.submitCloudApplication(app, gateway.baseUrl, ID, "").getOrThrow() }
        assertEquals("今日申请次数已用完", router.submitCloudApplication(app, gateway.baseUrl, ID, "").exceptionOrNull()?.message)
        // A token that was never bound gets HTTP 401, and the status code appears in the message.
        assertEquals("查询状态失败 (401)", router.fetchCloudStatus(app, gateway.baseUrl, ID, "stale").exceptionOrNull()?.message)
        // Binding with an empty token issues a new one; binding again with that token returns the
        // same token.
        val token = router.bindCloudDevice(app, gateway.baseUrl, ID, "").getOrThrow().second
        assertEquals(token, router.bindCloudDevice(app, gateway.baseUrl, ID, token).getOrThrow().second)
        val status = router.fetchCloudStatus(app, gateway.baseUrl, ID, token).getOrThrow()
        // todayApplyCount is 3, matching the three accepted applications above.
        assertEquals(listOf("BOUND", "PENDING", 3), listOf(status.authState, status.latestApplicationStatus, status.todayApplyCount))
        assertEquals(CloudGatewayStub.INPUT_PRICE_LI to CloudGatewayStub.OUTPUT_PRICE_LI, status.pricing.inputPriceLi to status.pricing.outputPriceLi)
    }

    private companion object {
        const val ID = "510101199001011234"
        val REQUEST = JSONObject().put("method", "POST").put("url", "https://api.deepseek.com/chat/completions").put(
            "data",
            JSONObject().put("messages", JSONArray().put(JSONObject().put("role", "user").put(
                "content", "1. （单选题）阿司匹林属于\nA. 解热镇痛药\nB. 抗生素\n2、（多选题）属于维生素的是\nA．维生素C\nB．维生素D\nC．叶酸",
            ))).toString(),
        ).toString()
    }
}
