/*
 * Renders one question-bank row in a lazy list. The class looks up the item by index, works out an
 * answer summary and a source line, and passes them to a private card composable inside a grouped
 * card. Tapping the card writes the question into the shared preview state, which the caller owns
 * and reads. The status, answer and wrongAnswers fields decide the labels, the badge colour and
 * the footer text.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.coren.yipharm.data.BankQuestionItem
import xin.coren.yipharm.ui.components.IosBadge
import xin.coren.yipharm.ui.components.IosGroupedCard
import xin.coren.yipharm.ui.theme.LocalIosColors

/**
 * One instance holds the list and the state, so it can serve every row. The index it receives must
 * fall inside items, or the lookup throws.
 */
internal class BankAndLogItemContent(
    private val items: List<BankQuestionItem>,
    private val previewQuestionState: MutableState<BankQuestionItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val question = items[index]
        // The order sets priority. A conflict comes first, then a confirmed non-blank answer, then
        // the excluded options. For example, wrongAnswers [A, C] gives "排除 A,C". Anything else is
        // shown as pending.
        val answer = when {
            question.status == "conflict" -> "冲突"
            question.status == "confirmed" && question.answer.isNotBlank() -> question.answer
            question.wrongAnswers.isNotEmpty() -> "排除 " + question.wrongAnswers.joinToString(",")
            else -> "待确认"
        }
        // A blank section or exam is dropped, so only the non-blank parts are joined with a middle
        // dot. When both are blank, the fallback title is used.
        val source = listOfNotNull(question.section.takeIf { it.isNotBlank() }, question.exam.takeIf { it.isNotBlank() })
            .joinToString(" · ")
            .ifBlank { "执业药师题库" }

        IosGroupedCard {
            BankQuestionCardContent(
                question = question,
                source = source,
                answer = answer,
                previewQuestionState = previewQuestionState,
            )
        }
    }
}

/** 题库列表中的一张题目卡片；点击打开预览。 */
@Composable
private fun BankQuestionCardContent(
    question: BankQuestionItem,
    source: String,
    answer: String,
    previewQuestionState: MutableState<BankQuestionItem?>,
) {
    val colors = LocalIosColors.current
    // Because clickable comes before padding, the padded area is tappable too. A tap's only effect
    // is to set the preview state to this question.
    Column(modifier = Modifier.fillMaxWidth().clickable { previewQuestionState.value = question }.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The type is matched case-insensitively. An empty or unknown type is shown as single
            // choice.
            val typeText = when (question.type.lowercase()) {
                "multiple" -> "多选题"
                "judge" -> "判断题"
                else -> "单选题"
            }
            Text(typeText, color = colors.primary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            // Each status label is paired with its badge colour. Status strings must match
            // exactly.
            val statusText = when {
                question.status == "confirmed" && question.answer.isNotBlank() -> "已确认答案" to colors.green
                question.status == "conflict" -> "存在冲突" to colors.red
                question.wrongAnswers.isNotEmpty() -> "已排除错项" to colors.orange
                else -> "待确认" to colors.secondaryLabel
            }
            IosBadge(statusText.first, statusText.second)
        }
        Text(
            source,
            fontSize = 11.sp,
            color = colors.secondaryLabel
        )
        Text(
            question.title,
            fontSize = 13.sp,
            color = colors.label,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // The footer checks only the status. A confirmed question shows the answer worked out by
        // the caller. Excluded options are joined with the enumeration comma here.
        Text(
            if (question.status == "confirmed") "答案：$answer"
            else if (question.wrongAnswers.isNotEmpty()) "已排除错选：${question.wrongAnswers.joinToString("、")}"
            else "暂无已确认答案",
            fontSize = 12.sp,
            color = if (question.status == "confirmed") colors.green else colors.secondaryLabel
        )
    }
}
