/*
 * Turns a per-comment content type function into a lookup by list index.
 */
package obtaria.com.clock.app

class CommentItemContentType(private val contentType: (TaskComment) -> Any?, private val items: List<TaskComment>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
