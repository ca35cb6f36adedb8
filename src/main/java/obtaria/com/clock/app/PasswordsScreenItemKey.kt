package obtaria.com.clock.app

// Maps a list index to the key of the item at that index.
class PasswordsScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index is outside 0 until items.size.
        return key(items.get(index))
    }
}
