/*
 * Lets a per-task content type function be looked up by index.
 */
package obtaria.com.clock.app

class TaskItemContentType(private val contentType: (WorkTask) -> Any?, private val items: List<WorkTask>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
