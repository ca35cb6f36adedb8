/*
 * Reports no content type, returning null for every index.
 */
package obtaria.com.clock.app

private object ChatScreenItemNullType : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = null
}
