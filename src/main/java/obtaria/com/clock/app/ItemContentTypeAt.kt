/*
 * Turns an item-to-content-type function into a lookup by index over a fixed list.
 */
package obtaria.com.clock.app

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
