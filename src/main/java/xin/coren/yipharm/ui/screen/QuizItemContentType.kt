package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.data.BankQuestionItem

/** Stable content-type callback for the answer sheet grid. */
class QuizItemContentType(
    private val items: List<BankQuestionItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Every cell reports null, so all cells share one content type.
        return null
    }
}
