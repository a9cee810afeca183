package xin.coren.yipharm.ui.screen

// Default per-item content type for the lazy list: always null.
object CreditItemNullContentType : Function1<Any?, Nothing?> {
    /**
     * Stateless singleton, so one instance serves every list.
     */
    override fun invoke(value: Any?): Nothing? = null
}
