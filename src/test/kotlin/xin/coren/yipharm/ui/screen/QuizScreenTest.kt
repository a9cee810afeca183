/*
 * Runs the local question-bank quiz inside MainActivity and checks answer grading, the answer
 * sheet's colours, random order, memorise mode and jumping between questions. seededStart is
 * declared here and also used by other screen tests; it runs the seed before the compose rule
 * launches the activity. The seed marks onboarding done and imports three questions, one
 * single-choice and two multiple-choice, which openQuiz reaches through the question-bank tab.
 * cellColor samples a rendering of the window to tell the sheet's cell colours apart.
 */
package xin.coren.yipharm.ui.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xin.coren.yipharm.MainActivity
import xin.coren.yipharm.SettledMainThread
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AppSettings
import xin.coren.yipharm.data.QuestionBankManager
import xin.coren.yipharm.network.AppUpdater
import xin.coren.yipharm.stubs.KeystoreStub

/** Stand-ins set and [seed] run before MainActivity starts; hosts point at a closed local port. */
internal fun seededStart(compose: TestRule, seed: suspend (YiPharmApp) -> Unit): RuleChain =
    RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            // Installs the keystore, sets the update address and runs the suspend seed to
            // completion. Only then does it evaluate the wrapped rules, so the seed's writes are
            // in place when the activity starts.
            override fun evaluate() {
                KeystoreStub.install()
                AppUpdater.baseUrl = "http://127.0.0.1:9"
                runBlocking { seed(ApplicationProvider.getApplicationContext()) }
                base.evaluate()
            }
        }
    }).around(compose)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class QuizScreenTest {
    @get:Rule(order = Int.MIN_VALUE)
    val settled = SettledMainThread()

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = seededStart(compose) { app ->
        app.preferences.update { AppSettings(onboardingCompleted = true, cloudBaseUrl = "http://127.0.0.1:9") }
        // getOrThrow makes a failed import fail the test before any UI runs.
        QuestionBankManager.importFromJson(
            app.gmStorage,
            """[{"title":"题目一","type":"single","options":["A. 甲","B. 乙"],"answer":"B"},
                {"title":"题目二","type":"multiple","options":["A. 丙","B. 丁","C. 戊"],"answer":"AC"},
                {"title":"题目三","type":"multiple","options":["A. 己","B. 庚","C. 辛"],"answer":"AB"}]""",
        ).getOrThrow()
    }

    // The imported order; random mode must show each of these exactly once.
    private val titles = listOf("题目一", "题目二", "题目三")

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun openQuiz() {
        click("题库")
        click("本地题库")
        // Matched by substring, since the start button's label carries more than these words.
        compose.onNodeWithText("开始刷题", substring = true).performClick()
        compose.waitUntil(5_000) { shown("题目一") }
    }

    /** The answer sheet cell's fill, read from a drawing of the window beside the number. */
    private fun cellColor(number: String): Int {
        // Bounds of the number's text node in window pixels.
        val bounds = compose.onNodeWithText(number).fetchSemanticsNode().boundsInWindow
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread; the bitmap is read afterwards.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // Samples 6 px right of the text's left edge, at its vertical centre.
        return bitmap.getPixel(bounds.left.toInt() + 6, bounds.center.y.toInt())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sequentialAnswersRightAndWrongAndSheetColoursFollow() {
        openQuiz()
        click("B. 乙")
        click("提交")
        assertTrue(shown("回答正确"))
        click("下一题")
        click("A. 丙")
        click("提交")
        // Only A was picked for the answer "AC", so the second question is graded wrong.
        assertTrue(shown("回答错误") && shown("正确答案：AC"))
        click("下一题")
        // Several choices, picked out of order, still match the answer.
        click("B. 庚")
        click("A. 己")
        click("提交")
        // Three answered and two right: questions 1 and 3.
        assertTrue(shown("回答正确") && shown("已答 3 · 正确 2"))
        click("答题卡")
        // Question 1 is right, 2 is wrong and 3 is the current one; each colour is told apart by
        // its strongest channel: green, red and blue.
        val (right, wrong, current) = listOf("1", "2", "3").map(::cellColor)
        assertTrue(Color.green(right) > Color.red(right) && Color.green(right) > Color.blue(right))
        assertTrue(Color.red(wrong) > Color.green(wrong) && Color.red(wrong) > Color.blue(wrong))
        assertTrue(Color.blue(current) > Color.red(current) && Color.blue(current) > Color.green(current))
    }

    @Test
    fun randomModeCoversEveryItemOnce() {
        openQuiz()
        click("随机刷题")
        // At each position, single fails unless exactly one of the three titles is on screen; next
        // is not pressed after the last.
        val seen = titles.indices.map {
            val title = titles.single { shown(it) }
            if (it < titles.lastIndex) click("下一题")
            title
        }
        assertEquals(titles.toSet(), seen.toSet())
        assertTrue(shown("第 3/3 题"))
    }

    @Test
    fun memoriseModeShowsAnswers() {
        openQuiz()
        click("背题模式")
        // Answers are shown at once and there is no submit button.
        assertTrue(shown("正确答案：B"))
        compose.onNodeWithText("提交").assertDoesNotExist()
        click("下一题")
        assertTrue(shown("正确答案：AC"))
    }

    @Test
    fun answerSheetJumpsToQuestion() {
        openQuiz()
        click("答题卡")
        click("3")
        assertTrue(shown("题目三") && shown("第 3/3 题"))
        // The sheet closes after the jump, so its cell "1" is gone.
        compose.onNodeWithText("1").assertDoesNotExist()
        click("上一题")
        assertTrue(shown("题目二"))
    }
}
