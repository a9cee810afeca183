package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xin.coren.yipharm.data.BankQuestionItem
import xin.coren.yipharm.ui.components.IosGroupedCard

private class BankAndLogItemContent(
    private val items: List<BankQuestionItem>,
    private val previewQuestionState: MutableState<BankQuestionItem?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val question = items[index]
        // First match wins: conflict outranks a confirmed answer, and confirmed with a blank
        // answer falls through to the excluded options.
        val answer = when {
            question.status == "conflict" -> "冲突"
            question.status == "confirmed" && question.answer.isNotBlank() -> question.answer
            question.wrongAnswers.isNotEmpty() -> "排除 " + question.wrongAnswers.joinToString(",")
            else -> "待确认"
        }
        // Blank parts are dropped: section "A" and exam "" give "A", and both blank gives the
        // fallback label.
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
