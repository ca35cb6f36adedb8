/*
 * Supplies a key function that ignores its item and always returns null.
 */
package obtaria.com.clock.app

private object DefaultItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
