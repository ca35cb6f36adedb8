/*
 * A key function that returns null for any item it gets.
 */
package obtaria.com.clock.app

object CommentItemsKeyDefault : (Any) -> Void? {
    override fun invoke(item: Any): Void? = null
}
