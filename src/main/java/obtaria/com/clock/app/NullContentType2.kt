/*
 * Keeps its own private content-type function that answers null for any item.
 */
package obtaria.com.clock.app

private val NullContentType: (Any?) -> Nothing? = { null }
