package xin.coren.yipharm.ui.screen

/**
 * Gives every item a null key, whatever the item is.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
