package obtaria.com.clock.app

/** A saved password as the list shows it; the password itself is only fetched through passwords_reveal. */
data class VaultEntry(
    val id: Int,
    val title: String,
    val username: String,
    val url: String,
    val notes: String,
    val scope: String,
    val categoryId: Int,
    val categoryName: String,
    val canEdit: Boolean,
)
