/*
 * Maps a grid index to the span the given function picks for that note; an out-of-range index
 * throws.
 */
package obtaria.com.clock.app

private class ItemSpan(private val span: (HubNote) -> androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan, private val items: List<HubNote>) : (Int) -> androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan {
    override fun invoke(i: Int): androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan = span(items[i])
}
