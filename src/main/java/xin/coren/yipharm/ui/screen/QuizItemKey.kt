package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.data.BankQuestionItem

/** Stable key callback for the answer sheet grid. */
class QuizItemKey(
    private val key: (Int, BankQuestionItem) -> Any,
    private val items: List<BankQuestionItem>,
) : (Int) -> Any {
    /**
     * The key callback gets both the index and the item at it.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
