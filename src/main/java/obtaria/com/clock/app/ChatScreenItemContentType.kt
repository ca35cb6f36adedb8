/*
 * Maps a list index to a content type by passing items[index] to contentType.
 */
package obtaria.com.clock.app

private class ChatScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
