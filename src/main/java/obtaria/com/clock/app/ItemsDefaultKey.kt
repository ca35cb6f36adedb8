package obtaria.com.clock.app

// Default content type for grid items: none.
internal object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever the item is.
     */
    override fun invoke(item: Any?): Nothing? = null
}
