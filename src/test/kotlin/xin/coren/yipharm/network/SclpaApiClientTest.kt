/*
 * Runs the portal client and the screen helpers built on it against a PortalStub that holds one
 * account. It covers years and the learn URL after login, silent token renewal, failure when no
 * password is kept, and logout. Fields are created per test instance, so each test has its own
 * started portal, stopped in tearDown. setUp installs KeystoreStub, points SclpaApiClient.baseUrl
 * at the portal and clears the DataStore. Each test then calls signIn before the calls under test.
 */
package xin.coren.yipharm.network

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.dataStore
import xin.coren.yipharm.stubs.KeystoreStub
import xin.coren.yipharm.stubs.PortalStub
import xin.coren.yipharm.ui.screen.logoutAccount
import xin.coren.yipharm.ui.screen.openLearnUrl
import xin.coren.yipharm.ui.screen.reLoginSilently

@RunWith(RobolectricTestRunner::class)
class SclpaApiClientTest {
    private val portal = PortalStub().start()
    private val app = ApplicationProvider.getApplicationContext<YiPharmApp>()
    private val id = "510100199001011234"
    /**
     * Collects the messages the screen helpers report, for exact comparison.
     */
    private val messages = mutableListOf<String>()

    @Before
    fun setUp() = runBlocking<Unit> {
        KeystoreStub.install()
        SclpaApiClient.baseUrl = portal.baseUrl
        portal.addAccount(PortalStub.Account(id, "pw1", "张三", "13800000001", listOf("2025", "2024")))
        app.dataStore.edit { it.clear() }
    }

    @After
    fun tearDown() = portal.stop()

    /** A session as a login leaves it, with the password kept only when remembered. */
    private suspend fun signIn(remember: Boolean = true): String {
        // The token and workName come from the portal's reply. The password is stored either way,
        // and rememberPassword decides whether a silent re-login may use it.
        val r = app.apiClient.login(id, "pw1")
        app.preferences.update {
            it.copy(idCard = id, password = "pw1", rememberPassword = remember, userName = r.workName, authToken = r.token)
        }
        return r.token
    }

    @Test
    fun yearsAndLearnUrlAfterLogin() = runBlocking {
        signIn()
        // refreshStudyYears also caches the years as CSV and selects the first one, 2025, as the
        // next line checks.
        assertEquals(listOf("2025", "2024"), app.studyEngine.refreshStudyYears().getOrThrow())
        app.preferences.current().let { assertEquals("2025,2024" to "2025", it.cachedYearsCsv to it.selectedYear) }
        var url = ""
        // openLearnUrl hands the URL to a callback rather than returning it.
        openLearnUrl(app, "2024") { url = it }
        assertTrue(url, url.startsWith("https://zyys.ihehang.com/") && url.contains("year=2024"))
        // The account has no 2023 year, so the portal refuses it with this message.
        assertEquals("未报名 2023 年度", app.apiClient.getLearnUrl("2023").exceptionOrNull()?.message)
    }

    @Test
    fun expiredTokenIsRenewedSilently() = runBlocking {
        val old = signIn()
        // With a valid token, ensureSessionOrRelogin keeps the token unchanged.
        assertTrue(app.apiClient.ensureSessionOrRelogin())
        assertEquals(old, app.preferences.current().authToken)
        portal.expire(old)
        // After the portal expires the old token, getStudyYears still succeeds: it logs in again
        // with the kept password and saves a new token.
        assertEquals(listOf("2025", "2024"), app.apiClient.getStudyYears().getOrThrow())
        val renewed = app.preferences.current().authToken
        assertTrue(renewed.isNotBlank() && renewed != old)
    }

    @Test
    fun expiredSessionWithoutKeptCredentials() = runBlocking {
        portal.expire(signIn(remember = false))
        // With remember = false there is no usable password, so the silent re-login fails and
        // clears the name and token.
        reLoginSilently(app) { messages += it }
        assertEquals(listOf("静默重登失败或未保存密码"), messages)
        app.preferences.current().let { assertEquals("" to "", it.userName to it.authToken) }
        assertEquals("登录状态已失效，请重新登录", app.apiClient.getStudyYears().exceptionOrNull()?.message)
        // A kept password that the portal refuses ends the same way.
        app.preferences.update { it.copy(rememberPassword = true, password = "old") }
        // force = true makes it attempt the re-login; the portal refuses "old", so it returns
        // false.
        assertFalse(app.apiClient.ensureSessionOrRelogin(force = true))
    }

    @Test
    fun logoutClearsTheSession() = runBlocking {
        signIn(remember = false)
        logoutAccount(app) { messages += it }
        assertEquals(listOf("已退出当前账号"), messages)
        // Logout clears the name and token but keeps the ID card.
        app.preferences.current().let { assertEquals(listOf("", "", id), listOf(it.userName, it.authToken, it.idCard)) }
        assertTrue(app.apiClient.getStudyYears().isFailure)
    }
}
