/*
 * Adapts a per-record content-type function to index lookup: invoke(i) applies it to items[i].
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.network.CreditRecord

class CreditItemContentType(
    private val contentType: Function1<CreditRecord, Any?>,
    private val items: List<CreditRecord>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
