/*
 * Exercises QuestionBankManager's JSON import, export, clearing and quiz filtering on a GmStorage
 * built from the test context. Every import returns BankImportStats, and the counts read as added,
 * total after import, and conflicts. For example, 3,3,0 is followed by 1,4,0 once a fourth
 * question arrives. setUp clears the bank, so each test starts empty. Failed imports are checked
 * by comparing the raw stored value before and after.
 */
package xin.coren.yipharm.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionBankManagerTest {
    private lateinit var gm: GmStorage
    /**
     * Storage key of the bank; the tests read the raw value under it to prove that a failed import
     * leaves it unchanged.
     */
    private val bankKey = "sclpa_question_bank_v1"

    @Before
    fun setUp() {
        gm = GmStorage(ApplicationProvider.getApplicationContext<Context>())
        QuestionBankManager.clear(gm)
    }

    @Test
    fun importExportClearAndQuizFilter() {
        // Three input shapes in one array. The first has options as "A. text" strings. The second
        // has label/text objects with lowercase labels and a list answer. The third has no answer
        // at all.
        val array = """[
            {"title": "1. 阿司匹林属于", "options": ["A. 解热镇痛药", "B. 抗生素"], "answer": "a"},
            {"title": "多选题", "options": [{"label": "a", "text": "甲"}, {"label": "b", "text": "乙"}, {"label": "c", "text": "丙"}], "answer": ["A", "C"]},
            {"title": "未答题", "options": ["一", "二"]}
        ]"""
        // All three are added, the unanswered one included.
        assertEquals(BankImportStats(3, 3, 0), QuestionBankManager.importFromJson(gm, array).getOrThrow())
        val wrapped = """{"questions": [{"question": "单选题", "options": ["A. x", "B. y"], "answer": "B"}]}"""
        // A wrapper object with a questions array, using question in place of title, is accepted
        // as well.
        assertEquals(BankImportStats(1, 4, 0), QuestionBankManager.importFromJson(gm, wrapped).getOrThrow())

        val items = QuestionBankManager.loadItems(gm)
        // Leading numbering such as "1. " is stripped from titles.
        assertEquals(listOf("阿司匹林属于", "多选题", "未答题", "单选题"), items.map { it.title })
        // Answers come out upper-case, with several answers joined in order: "a" becomes "A",
        // ["A","C"] becomes "AC", and a missing answer becomes "".
        assertEquals(listOf("A", "AC", "", "B"), items.map { it.answer })
        // Bare option strings receive labels A, B in order, and the list answer makes the second
        // item multiple.
        assertEquals("multiple" to listOf("A" to "一", "B" to "二"), items[1].type to items[2].options)
        // The quiz set leaves out the item without an answer.
        assertEquals(listOf("阿司匹林属于", "多选题", "单选题"), QuestionBankManager.loadQuizItems(gm).map { it.title })

        val exported = QuestionBankManager.exportJson(gm)
        QuestionBankManager.clear(gm)
        assertTrue(QuestionBankManager.loadItems(gm).isEmpty())
        // The export imports back into the emptied bank as 4 added and 4 in total, with no
        // conflicts.
        assertEquals(BankImportStats(4, 4, 0), QuestionBankManager.importFromJson(gm, exported).getOrThrow())
    }

    @Test
    fun importKeepsPlatformAnswersMarksConflictsAndRejectsEmptyInput() {
        // The page engine stores the bank through GM_setValue as raw JSON.
        gm.setRawJson(bankKey, JSONObject.quote("""{"questions": [{"title": "平台题", "options": [{"label": "A", "text": "甲"},
            {"label": "B", "text": "乙"}], "answer": ["A"], "status": "confirmed", "source": "platform"}]}"""))
        val input = """[
            {"title": "平台题", "options": ["A. 甲", "B. 乙"], "answer": "B"},
            {"title": "新题", "options": ["A. 甲", "B. 乙"], "answer": "A"},
            {"title": "新题", "options": ["B. 乙", "A. 甲"], "answer": "B"}
        ]"""
        // The stats are 1, 2, 1. The platform question is not added again and one 新题 is added. Its
        // reordered twin with another answer counts as one conflict.
        assertEquals(BankImportStats(1, 2, 1), QuestionBankManager.importFromJson(gm, input).getOrThrow())
        val items = QuestionBankManager.loadItems(gm)
        // The confirmed platform answer A wins over the imported B, and the conflicting item is
        // left without an answer.
        assertEquals(listOf("confirmed" to "A", "conflict" to ""), items.map { it.status to it.answer })

        val before = gm.getRawJson(bankKey)
        // Blank input fails with this message, and an object without a questions list fails too;
        // neither writes to storage.
        assertEquals("导入内容为空", QuestionBankManager.importFromJson(gm, "  ").exceptionOrNull()?.message)
        assertTrue(QuestionBankManager.importFromJson(gm, """{"items": 1}""").isFailure)
        assertEquals(before, gm.getRawJson(bankKey))
    }

    @Test
    fun importBeyondTheCapFailsAndLeavesStorageUntouched() {
        QuestionBankManager.importFromJson(gm, """[{"title": "已有", "options": ["A. 甲", "B. 乙"], "answer": "A"}]""").getOrThrow()
        val before = gm.getRawJson(bankKey)
        val many = JSONArray()
        // These 5000 new items, plus the one already stored, go beyond the bank's cap; the exact
        // cap is not asserted here.
        repeat(5000) { many.put(JSONObject().put("title", "题$it").put("options", JSONArray(listOf("A. 甲", "B. 乙")))) }
        val result = QuestionBankManager.importFromJson(gm, many.toString())
        // The import fails as a whole with IllegalStateException rather than filling up to the
        // cap, since storage is left unchanged.
        assertTrue(result.exceptionOrNull() is IllegalStateException)
        assertEquals(before, gm.getRawJson(bankKey))
    }
}
