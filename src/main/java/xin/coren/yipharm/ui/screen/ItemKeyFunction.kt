/*
 * Maps a list index to the key lambda's result for that item. An index outside the list throws.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.data.BankQuestionItem

internal class ItemKeyFunction(
    private val key: (BankQuestionItem) -> Any,
    private val items: List<BankQuestionItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
