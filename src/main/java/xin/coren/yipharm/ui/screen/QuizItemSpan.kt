/*
 * Adapts a span function that also needs the question item to the grid's two-argument span
 * signature. It looks up the item by index before delegating.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import xin.coren.yipharm.data.BankQuestionItem

/** Stable span callback for the answer sheet grid. */
class QuizItemSpan(
    private val span: (LazyGridItemSpanScope, Int, BankQuestionItem) -> GridItemSpan,
    private val items: List<BankQuestionItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The index must be within items; an out-of-range index throws instead of reaching span.
        val item = items[index]
        return span(scope, index, item)
    }
}
