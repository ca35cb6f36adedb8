/*
 * Looks up a comment by index and returns its derived key.
 */
package obtaria.com.clock.app

class CommentItemKey(private val key: (TaskComment) -> Any, private val items: List<TaskComment>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
