/*
 * Holds one note's fields as an immutable value, including its pinned, archived and
 * edit-permission flags.
 */
package obtaria.com.clock.app

data class HubNote(
    val id: Int,
    val title: String,
    val content: String,
    val scope: String,
    val color: String,
    val pinned: Boolean,
    val archived: Boolean,
    val categoryId: Int,
    val categoryName: String,
    val canEdit: Boolean
)
