package xin.coren.yipharm.ui.screen

/**
 * Gives every item a null content type, whatever the item is.
 */
internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
