package obtaria.com.clock.app

internal class ItemType(private val items: List<HubNote>) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(i: Int): Any? {
        // Like ItemKey and ItemSpan, this throws on an out-of-range index.
        items[i]
        return null
    }
}
