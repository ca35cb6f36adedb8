/*
 * Holds a content-type function that gives null for every item passed.
 */
package obtaria.com.clock.app

private val NullContentType: (Any?) -> Nothing? = { null }
