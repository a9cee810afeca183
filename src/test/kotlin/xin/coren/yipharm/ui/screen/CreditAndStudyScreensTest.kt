package xin.coren.yipharm.ui.screen

import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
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
import xin.coren.yipharm.MainActivity
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.CreditCourseDetail
import xin.coren.yipharm.network.AppUpdater
import xin.coren.yipharm.network.CreditRecord
import xin.coren.yipharm.network.SclpaApiClient
import xin.coren.yipharm.stubs.KeystoreStub
import xin.coren.yipharm.stubs.PortalStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class CreditAndStudyScreensTest {
    private val portal = PortalStub()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app: YiPharmApp get() = ApplicationProvider.getApplicationContext()

    // Logged in on the portal stand-in (the update check and feedback poll pointed there too), onboarding
    // done, year 2024 chosen: all before the activity starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                KeystoreStub.install()
                SclpaApiClient.baseUrl = portal.start().baseUrl
                AppUpdater.baseUrl = portal.baseUrl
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
                runBlocking {
                    app.apiClient.login("510101199001011234", "pw")
                    app.preferences.update { it.copy(onboardingCompleted = true, selectedYear = "2024", userName = "张三", cloudBaseUrl = portal.baseUrl) }
                }
                try { base.evaluate() } finally { portal.stop() }
            }
        }
    }).around(compose)

    private fun credit(isPublic: Boolean, year: String, token: String, vararg courses: CreditCourseDetail) =
        PortalStub.Credit(isPublic, CreditRecord(year, "30", "专业科目", "川药网", "T$year", token, "已完成"), courses.toList())

    private fun waitText(s: String) = try {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { System.err.println("DBG " + compose.onRoot().printToString(Int.MAX_VALUE)); throw e }

    private fun openCredit() {
        compose.onNodeWithText("学时学分查询").performClick()
        waitText("2024 年度")
    }

    @Test
    fun recordsListedForEachKind() {
        openCredit()
        compose.onNodeWithText("2023 年度").assertExists()
        compose.onNodeWithText("2025 年度").assertDoesNotExist()
        compose.onNodeWithText("公需学时").performClick()
        waitText("2025 年度")
        compose.onNodeWithText("2024 年度").assertDoesNotExist()
    }

    @Test
    fun courseDetailsShown() {
        openCredit()
        compose.onAllNodesWithText("课程")[0].performClick()
        waitText("2024 年度课程明细")
        compose.onNodeWithText("药事管理与法规").assertExists()
    }

    @Test
    fun printOpensTheStudyTabOrIsBlockedWhileATaskRuns() {
        // The engine loads its first page when the WebView is made; that load is let finish first.
        val web = shadowOf(app.studyEngine.getOrCreateWebView())
        try { compose.waitUntil(10_000) { web.lastLoadedUrl != null } } catch (e: Throwable) { System.err.println("DBG0 " + app.studyEngine.logs.value + app.studyEngine.state.value); throw e }
        openCredit()
        compose.onAllNodesWithText("打印")[0].performClick()
        try { compose.waitUntil(10_000) { web.lastLoadedUrl == "https://sclpa.mtnet.com.cn/Print2024?year=2024&teachid=T2024" } } catch (e: Throwable) { System.err.println("DBG " + web.lastLoadedUrl); throw e }
        compose.onNodeWithText("首页").performClick()
        openCredit()
        compose.runOnUiThread { app.studyEngine.startAllInOne() }
        compose.onAllNodesWithText("打印")[0].performClick()
        waitText("自动学习中已锁定网页打印")
        compose.onNodeWithText("2023 年度").assertExists()
    }

    @Test
    fun pdfDownloadedAndOfferedToAViewer() {
        openCredit()
        compose.onAllNodesWithText("下载")[0].performClick()
        waitText("已保存到 Download/YiPharm")
        val shadow = shadowOf(compose.activity)
        val chooser = generateSequence { shadow.nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        assertEquals("application/pdf", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertTrue(File(dir, "YiPharm/四川执业药师_2024_专业学时.pdf").readText(Charsets.ISO_8859_1).startsWith("%PDF"))
    }

    @Test
    fun batchDownloadSummarisesAndCountsARecordWithoutTokenAsFailed() {
        openCredit()
        compose.onNodeWithText("多选").performClick()
        compose.onNodeWithText("2024 年度").performClick()
        compose.onNodeWithText("2023 年度").performClick()
        compose.onNodeWithText("下载选中 (2)").performClick()
        waitText("已成功下载 2 份学时证明至 Download/YiPharm")
        compose.onNodeWithText("多选").performClick()
        compose.onNodeWithText("2022 年度").performClick()
        compose.onNodeWithText("下载选中 (1)").performClick()
        waitText("下载完成：成功 0 份，失败/无凭证 1 份")
    }

    @Test
    fun studyTabShowsTheWebViewAndParksItOnLeaving() {
        compose.onNodeWithText("学习").performClick()
        val web = app.studyEngine.getOrCreateWebView()
        try { compose.waitUntil(10_000) {
            ((web.parent as? View)?.height ?: 0) > 100 && shadowOf(web).lastLoadedUrl.orEmpty().contains("year=2024")
        } } catch (e: Throwable) { System.err.println("DBG " + (web.parent as? View)?.height + " " + shadowOf(web).lastLoadedUrl); throw e }
        compose.onNodeWithText("首页").performClick()
        compose.waitUntil(10_000) { ((web.parent as? View)?.height ?: 999) < 100 }
    }
}
