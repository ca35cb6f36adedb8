package obtaria.com.clock.app

// Maps a list index to the content type of the item at that index.
class PasswordsScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index is outside 0 until items.size.
        return contentType(items.get(index))
    }
}
