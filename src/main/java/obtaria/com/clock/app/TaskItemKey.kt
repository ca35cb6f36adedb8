/*
 * Looks up a task by index and returns its derived key.
 */
package obtaria.com.clock.app

class TaskItemKey(private val key: (WorkTask) -> Any, private val items: List<WorkTask>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
