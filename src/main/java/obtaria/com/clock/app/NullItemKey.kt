package obtaria.com.clock.app

// Key selector that gives no key for any item
object NullItemKey : (Any?) -> Void? {
    /**
     * Typed as Void?, so null is the only value it can return.
     */
    override fun invoke(item: Any?) = null
}
