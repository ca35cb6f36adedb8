package obtaria.com.clock.app

/**
 * One checklist entry. [done] is true if the entry is checked.
 */
internal data class CheckItem(
    val done: Boolean,
    val text: String,
)
