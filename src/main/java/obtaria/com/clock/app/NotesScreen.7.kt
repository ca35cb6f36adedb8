package obtaria.com.clock.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/** Row of colour swatches; the selected one gets a thicker border in the ink colour. */
@Composable
private fun ColorDots(selected: String, ink: Color, onPick: (String) -> Unit) {
    Row(
        Modifier.padding(top = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        notePalette.forEach { (value, _) ->
            val sel = value.equals(selected, ignoreCase = true)
            Box(
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(noteColor(value))
                    .border(
                        if (sel) 3.dp else 1.dp,
                        if (sel) ink else Color(0xFFD0D5DD),
                        CircleShape
                    )
                    .clickable { onPick(value) }
            )
        }
    }
}

// ─── Parsing / conversion helpers ──────────────────────────────────────

private fun JSONArray?.toHubNotes(): List<HubNote> {
    if (this == null) return emptyList()
    // Entries that are not JSON objects are skipped.
    return (0 until length()).mapNotNull { optJSONObject(it)?.toHubNote() }
}

private fun JSONObject.toHubNote() = HubNote(
    id = optInt("id"),
    title = optString("title"),
    content = optString("content"),
    scope = optString("scope", "shared"),
    color = optString("background_color", "#ffffcc").ifBlank { "#ffffcc" },
    pinned = optBoolean("pinned"),
    archived = optBoolean("archived"),
    categoryId = optInt("category_id"),
    categoryName = optString("category_name"),
    canEdit = optBoolean("can_edit", true)
)

/** Build the notes_save request fields. */
fun HubNote.toSaveFields(
    token: String,
    content: String = this.content
): Map<String, Any> = mapOf(
    "action" to "notes_save",
    "token" to token,
    "id" to id,
    "title" to title,
    "content" to content,
    "background_color" to color,
    "pinned" to if (pinned) "1" else "0",
    "archived" to if (archived) "1" else "0",
    "scope" to scope,
    "category_id" to categoryId
)

private fun noteColor(hex: String): Color = try {
    // Accepts hex with or without a leading '#'. Unparseable input falls back to the default note
    // yellow.
    Color(android.graphics.Color.parseColor(if (hex.startsWith("#")) hex else "#$hex"))
} catch (e: Exception) {
    Color(0xFFFFFFCC)
}

/** Readable text colour for a given note background. */
private fun noteInk(hex: String): Color {
    val c = noteColor(hex)
    // Rec. 709 luminance weights on the colour's components. Example: #ffffcc gives 0.2126 +
    // 0.7152 + 0.0722 × 0.8 ≈ 0.99, so dark ink is used; black gives 0, so white ink is used.
    val lum = 0.2126f * c.red + 0.7152f * c.green + 0.0722f * c.blue
    return if (lum < 0.45f) Color.White else Color(0xFF202124)
}

// ─── Checklist helpers ─────────────────────────────────────────────────
// A checklist note stores one item per line, each prefixed with ☐ (open) or
// ☑ (done); a note is rendered as a checklist when every non-blank line
// starts with one of these chars.

private data class CheckItem(val done: Boolean, val text: String)

/** True when every non-blank line is a checklist item (☐ / ☑). */
private fun isChecklist(content: String): Boolean {
    val lines = content.lines().map { it.trim() }.filter { it.isNotEmpty() }
    /**
     * Blank content is not treated as a checklist.
     */
    return lines.isNotEmpty() && lines.all { it.startsWith("☐") || it.startsWith("☑") }
}

/** Convert plain text into checklist lines. */
private fun toChecklist(content: String): String {
    val lines = content.lines()
    // Blank content becomes a single open empty item rather than an empty string.
    if (lines.all { it.isBlank() }) return "☐ "
    return lines.map {
        val t = it.trim()
        when {
            t.isEmpty() -> ""
            t.startsWith("☐") || t.startsWith("☑") -> t
            else -> "☐ $t"
        }
    }.filter { it.isNotEmpty() }.joinToString("\n")
}

/** Strip checkbox chars back to plain lines. */
private fun fromChecklist(content: String): String =
    content.lines().joinToString("\n") {
        val t = it.trim()
        t.removePrefix("☑").removePrefix("☐").trim()
    }.trim()

private fun parseChecks(content: String): List<CheckItem> =
    content.lines().mapNotNull { raw ->
        val t = raw.trim()
        when {
            t.startsWith("☑") -> CheckItem(true, t.removePrefix("☑").trim())
            t.startsWith("☐") -> CheckItem(false, t.removePrefix("☐").trim())
            t.isEmpty() -> null
            // plain lines become open items
            else -> CheckItem(false, t)
        }
    }.ifEmpty { listOf(CheckItem(false, "")) }

/**
 * With dropEmpty false, blank items are kept as "☐ " so a newly added row survives a save.
 */
private fun serializeChecks(items: List<CheckItem>, dropEmpty: Boolean): String =
    items.mapNotNull { item ->
        if (dropEmpty && item.text.isBlank()) null
        else "${if (item.done) "☑" else "☐"} ${item.text.trim()}"
    }.joinToString("\n")

/** Toggle the nth non-blank line. */
fun toggleChecklistLine(content: String, index: Int): String {
    val lines = content.lines().toMutableList()
    var seen = 0
    for (i in lines.indices) {
        val t = lines[i].trim()
        if (t.isEmpty()) continue
        // index counts only non-blank lines, the same rows parseChecks returns. An index out of
        // range leaves the content as it was.
        if (seen == index) {
            val stripped = t.removePrefix("☑").removePrefix("☐").trim()
            // A line without a checkbox counts as open, so toggling it makes it done (☑). A line
            // already marked ☑ goes back to ☐.
            lines[i] = if (t.startsWith("☑")) "☐ $stripped" else "☑ $stripped"
            break
        }
        seen++
    }
    return lines.joinToString("\n")
}
