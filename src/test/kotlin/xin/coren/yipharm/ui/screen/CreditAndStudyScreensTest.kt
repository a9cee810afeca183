/*
 * Drives CreditScreen and the study tab of MainActivity against a PortalStub that serves one
 * logged-in account with four credit records. The outer rule chain prepares storage, the portal,
 * the login and the stored settings before the compose rule starts the activity. Afterwards it
 * stops the portal and resets the FileProvider state. openCredit replaces the activity content
 * with CreditScreen, whose open-URL and message callbacks append to the opened and messages lists
 * that the tests assert on. Every UI wait goes through await, which lets Compose settle before
 * each check.
 */
package xin.coren.yipharm.ui.screen

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import xin.coren.yipharm.MainActivity
import xin.coren.yipharm.SettledMainThread
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.AppUpdater
import xin.coren.yipharm.network.CreditCourseDetail
import xin.coren.yipharm.network.CreditRecord
import xin.coren.yipharm.network.SclpaApiClient
import xin.coren.yipharm.stubs.KeystoreStub
import xin.coren.yipharm.stubs.PortalStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class CreditAndStudyScreensTest {
    /**
     * Runs outside every other rule, so the main-thread handling it sets up wraps the whole chain
     * below.
     */
    @get:Rule(order = Int.MIN_VALUE)
    val settled = SettledMainThread()

    private val portal = PortalStub()
    /**
     * Not annotated itself: it runs inside the seeding chain declared below, so the activity
     * starts only after the account and settings exist.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app: YiPharmApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Texts passed to the screen's message callback, in the order they were posted.
     */
    private val messages = mutableListOf<String>()
    /**
     * URLs handed to the screen's open-link callback.
     */
    private val opened = mutableListOf<String>()

    // Logged in on the portal stand-in (the update check and feedback poll pointed there too), onboarding
    // done, year 2024 chosen: all before the activity starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                KeystoreStub.install()
                // Robolectric keeps public folders apart from external storage, where a device has them; and
                // FileProvider keeps the roots of the first test's storage in a static cache, emptied here.
                ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
                // The reflected map is kept in roots so the finally below can clear it again after
                // this test.
                val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>
                roots.clear()
                // The portal is started here, once per test, and stopped in the finally; both API
                // clients share its address.
                SclpaApiClient.baseUrl = portal.start().baseUrl
                AppUpdater.baseUrl = portal.baseUrl
                // Four records: non-public ones for 2024, 2023 and 2022 and a public one for 2025;
                // the 2022 record has an empty token, and only 2024 carries a course detail.
                portal.addAccount(
                    PortalStub.Account(
                        "510101199001011234", "pw", "张三", "13800000000", listOf("2024"),
                        listOf(
                            credit(false, "2024", "tk24", CreditCourseDetail("药事管理与法规", "李老师", "6", "已完成")),
                            credit(false, "2023", "tk23"),
                            credit(false, "2022", ""),
                            credit(true, "2025", "pk25"),
                        ),
                    ),
                )
                // The app's own start-up may read the settings on the main thread: keep its looper running.
                val setup = CoroutineScope(Dispatchers.IO).async {
                    // Runs on an IO thread so the main looper stays free for the idle loop below.
                    app.apiClient.login("510101199001011234", "pw")
                    app.preferences.update {
                        it.copy(onboardingCompleted = true, selectedYear = "2024", userName = "张三", cloudBaseUrl = portal.baseUrl)
                    }
                }
                // Polls every 5 ms, draining main-looper tasks, until the async job is no longer
                // active.
                while (setup.isActive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
                // Clearing roots once more leaves the static cache empty for the next test that
                // uses FileProvider.
                try { base.evaluate() } finally { portal.stop(); roots.clear() }
            }
        }
    }).around(compose)

    /**
     * The teach id is "T" plus the year, so credit(false, "2024", "tk24", ...) yields "T2024",
     * which the print URL carries; every record gets hours "30" and the same status.
     */
    private fun credit(isPublic: Boolean, year: String, token: String, vararg courses: CreditCourseDetail) =
        PortalStub.Credit(isPublic, CreditRecord(year, "30", "专业科目", "川药网", "T$year", token, "已完成"), courses.toList())

    /**
     * Waits up to 10 s, idling Compose before each check so that recomposition caused by portal
     * replies is seen.
     */
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * True when at least one node has exactly this text; unlike onNodeWithText it does not fail on
     * zero or several matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The credit screen as MainActivity shows it, its callbacks recorded. */
    private fun openCredit() {
        compose.runOnUiThread { compose.activity.setContent { CreditScreen(app, {}, { opened += it }, { messages += it }) } }
        await { shown("2024 年度") }
    }

    @Test
    fun recordsListedForEachKind() {
        openCredit()
        // The non-public tab is the initial one: 2023 is listed, and the public 2025 record is
        // not.
        assertTrue(shown("2023 年度") && !shown("2025 年度"))
        click("公需学时")
        await { shown("2025 年度") }
        assertTrue(!shown("2024 年度"))
    }

    @Test
    fun courseDetailsShown() {
        openCredit()
        // The first "课程" node belongs to the first listed record, the 2024 one, which is the only
        // record with a course detail.
        compose.onAllNodesWithText("课程")[0].performClick()
        await { shown("2024 年度课程明细") }
        assertTrue(shown("药事管理与法规"))
    }

    @Test
    fun printOpensThePrintPageUnlessATaskRuns() {
        openCredit()
        compose.onAllNodesWithText("打印")[0].performClick()
        assertEquals(listOf("https://sclpa.mtnet.com.cn/Print2024?year=2024&teachid=T2024"), opened)
        // Once the all-in-one task runs, the print button refuses: no URL is added and a message
        // points to the download instead.
        compose.runOnUiThread { app.studyEngine.startAllInOne() }
        compose.onAllNodesWithText("打印")[0].performClick()
        assertEquals(1, opened.size)
        assertEquals("自动学习中已锁定网页打印，可直接点击「下载」保存 PDF 后打印", messages.last())
    }

    @Test
    fun pdfDownloadedAndOfferedToAViewer() {
        openCredit()
        compose.onAllNodesWithText("下载")[0].performClick()
        val started = mutableListOf<Intent>()
        // nextStartedActivity returns null once drained, which ends the sequence; every intent
        // seen is kept in started so the chooser is not lost between polls.
        await { generateSequence { shadowOf(app).nextStartedActivity }.toCollection(started).any { it.action == Intent.ACTION_CHOOSER } }
        assertEquals("已保存到 Download/YiPharm", messages.single())
        val chooser = started.first { it.action == Intent.ACTION_CHOOSER }
        assertEquals("application/pdf", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // ISO-8859-1 maps each byte to one char, so the check sees the raw PDF header bytes.
        assertTrue(File(dir, "YiPharm/四川执业药师_2024_专业学时.pdf").readText(Charsets.ISO_8859_1).startsWith("%PDF"))
    }

    @Test
    fun batchDownloadSummarisesAndCountsARecordWithoutTokenAsFailed() {
        openCredit()
        // Turns on selection mode; the download button's label carries the count of selected
        // records.
        click("多选")
        click("2024 年度")
        click("2023 年度")
        click("下载选中 (2)")
        await { "已成功下载 2 份学时证明至 Download/YiPharm" in messages }
        click("多选")
        // The 2022 record has an empty token, so this one-record batch reports zero successes and
        // one failure.
        click("2022 年度")
        click("下载选中 (1)")
        await { "下载完成：成功 0 份，失败/无凭证 1 份" in messages }
    }

    @Test
    fun studyTabShowsTheWebViewAndParksItOnLeaving() {
        click("学习")
        // The same WebView instance that the engine hands to whichever host currently shows it.
        val web = app.studyEngine.getOrCreateWebView()
        // Full size on the tab, with the chosen year's learn URL loaded.
        await { ((web.parent as? View)?.height ?: 0) > 100 && shadowOf(web).lastLoadedUrl.orEmpty().contains("year=2024") }
        // Leaving the tab moves the WebView back out; a missing parent defaults to 999 here, so a
        // detached view does not satisfy the wait.
        click("首页")
        // Back in the 2dp parking host.
        await { ((web.parent as? View)?.height ?: 999) < 100 }
    }
}
