/*
 * Maps a grid index to the key of the note at that position.
 */
package obtaria.com.clock.app

internal class ItemKey(private val key: (HubNote) -> Any, private val items: List<HubNote>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
