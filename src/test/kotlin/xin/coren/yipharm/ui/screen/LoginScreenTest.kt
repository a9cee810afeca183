/*
 * Tests LoginScreen inside MainActivity against a PortalStub holding two accounts. It covers
 * logging in, remembering accounts, switching between saved ones, deleting one and resetting a
 * password. Each test clears the app's DataStore in setUp, after the activity is up, then shows
 * LoginScreen with a message callback that appends to messages. The portal answers on other
 * threads, so await idles the main looper until an expected message or UI state appears, and
 * settings() reads the stored result.
 */
package xin.coren.yipharm.ui.screen

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import xin.coren.yipharm.data.AppSettings
import xin.coren.yipharm.data.SavedAccount
import xin.coren.yipharm.data.dataStore
import xin.coren.yipharm.network.AppUpdater
import xin.coren.yipharm.network.SclpaApiClient
import xin.coren.yipharm.stubs.KeystoreStub
import xin.coren.yipharm.stubs.PortalStub

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule(order = Int.MIN_VALUE)
    val settled = SettledMainThread()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val portal = PortalStub().start()
    /**
     * The portal keeps these very Account objects, so a password reset there is visible through
     * zhang.password.
     */
    private val zhang = PortalStub.Account("510100199001011234", "pw1", "张三", "13800000001", listOf("2025"))
    private val li = PortalStub.Account("510100199202022345", "pw2", "李四", "13800000002", listOf("2025"))
    private val messages = mutableListOf<String>()
    private lateinit var app: YiPharmApp

    /**
     * Runs when the class is instantiated, which is before the compose rule launches the activity.
     */
    init {
        // Before MainActivity starts: its update check and feedback poll reach only a closed local port.
        KeystoreStub.install()
        AppUpdater.baseUrl = "http://127.0.0.1:9"
        runBlocking {
            // Replaces all stored settings with defaults except the cloud address.
            ApplicationProvider.getApplicationContext<YiPharmApp>().preferences.update { AppSettings(cloudBaseUrl = "http://127.0.0.1:9") }
        }
    }

    @Before
    fun setUp() {
        KeystoreStub.install()
        SclpaApiClient.baseUrl = portal.baseUrl
        portal.addAccount(zhang)
        portal.addAccount(li)
        app = rule.activity.application as YiPharmApp
        // Wipes every stored key, so each test starts with no session and no saved accounts.
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @After
    fun tearDown() = portal.stop()

    /**
     * Four no-op callbacks and the message callback, which records each text.
     */
    private fun show() = rule.runOnUiThread { rule.activity.setContent { LoginScreen(app, {}, {}, {}, { messages += it }) } }

    // The portal answers on other threads; their results reach the UI through the main looper.
    private fun await(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Waits until this exact text has been posted through the message callback.
     */
    private fun await(message: String) = await { message in messages }

    // The default Robolectric screen is short; a size qualifier would freeze the dialog (robolectric#8460).
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun settings() = runBlocking { app.preferences.current() }

    /**
     * Text fields in screen order: 0 is the ID card and 1 the password on the login form.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /**
     * Replaces rather than appends, so a second call overwrites the previous attempt.
     */
    private fun logIn(acc: PortalStub.Account, password: String) {
        field(0).performTextReplacement(acc.idCard)
        field(1).performTextReplacement(password)
        click("立即登录")
    }

    @Test
    fun logInStoresTheSessionAndTheSavedAccountOnlyWhenRemembered() {
        show()
        // A wrong password must be rejected before the right one is tried.
        logIn(zhang, "bad")
        await("身份证号或密码错误")
        logIn(zhang, "pw1")
        await("登录成功：张三")
        // Its platform preload has loaded a page before the switch: a request of it left open would log 张三 in again.
        await { shadowOf(app.studyEngine.getOrCreateWebView()).lastLoadedUrl != null }
        settings().let {
            assertEquals(listOf("张三", "pw1"), listOf(it.userName, it.password))
            assertTrue(it.authToken.isNotBlank())
            assertEquals(listOf(zhang.idCard), it.savedAccounts.map { a -> a.idCard })
        }
        // Turns the only toggle off, so the next login is not remembered.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        logIn(li, "pw2")
        await("登录成功：李四")
        settings().let {
            // Not remembered: the password stays empty and the saved list still holds only the
            // first account.
            assertEquals(listOf("李四", "", li.idCard), listOf(it.userName, it.password, it.idCard))
            assertEquals(listOf(zhang.idCard), it.savedAccounts.map { a -> a.idCard })
        }
    }

    @Test
    fun switchToASavedAccountAndDeleteOne() {
        // Two saved accounts with passwords, written before the screen is shown so that it lists
        // both.
        runBlocking {
            app.preferences.upsertSavedAccount(SavedAccount(zhang.idCard, "pw1", "张三"))
            app.preferences.upsertSavedAccount(SavedAccount(li.idCard, "pw2", "李四"))
        }
        show()
        await { rule.onAllNodesWithText("张三").fetchSemanticsNodes().isNotEmpty() }
        // Tapping a saved account's name logs in with its stored password.
        rule.onNodeWithText("张三").performClick()
        await("已切换至：张三")
        settings().let { assertEquals(listOf(zhang.idCard, "张三"), listOf(it.idCard, it.userName)) }
        // A successful request shows that the switch left a working session.
        assertTrue(runBlocking { app.apiClient.getStudyYears() }.isSuccess)

        // Removes the first listed account, leaving one of the two.
        rule.onAllNodesWithContentDescription("删除账号")[0].performClick()
        await("已移除保存的账号")
        assertEquals(1, settings().savedAccounts.size)
    }

    @Test
    fun resetPasswordOnlyWhenNameIdCardAndPhoneMatch() {
        show()
        // The ID card comes from the login form; the dialog is then filled with name and phone.
        field(0).performTextReplacement(zhang.idCard)
        click("忘记密码？")
        rule.onNode(hasSetTextAction() and hasText("姓名")).performTextReplacement("张三")
        // A phone number that differs from the account's, so the portal refuses the reset.
        rule.onNode(hasSetTextAction() and hasText("手机号")).performTextReplacement("13900000000")
        rule.onNodeWithText("确定").performClick()
        await("姓名、身份证号与手机号不匹配")
        assertEquals("pw1", zhang.password)
        // The dialog stays open with its fields for a correction.
        rule.onNode(hasSetTextAction() and hasText("手机号")).performTextReplacement(zhang.phone)
        rule.onNodeWithText("确定").performClick()
        await("密码已重置为身份证号后六位")
        // The reset password is the last six digits of the ID card: an ID ending "011234" gives
        // "011234".
        assertEquals("011234", zhang.password)
        // A successful reset closes the dialog.
        rule.onNodeWithText("忘记密码").assertDoesNotExist()
    }
}
