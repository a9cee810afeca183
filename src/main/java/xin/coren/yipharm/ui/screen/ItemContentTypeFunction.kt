/*
 * Turns a per-item content-type lambda into an index-based function by looking up the item in the
 * list it holds.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.data.BankQuestionItem

internal class ItemContentTypeFunction(
    private val contentType: (BankQuestionItem) -> Any?,
    private val items: List<BankQuestionItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
