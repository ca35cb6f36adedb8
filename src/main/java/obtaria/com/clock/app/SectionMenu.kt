/*
 * Shows a hamburger button that opens a dropdown of seven sections; picking one closes the menu
 * and runs that section's callback, and the entry whose key equals `current` is highlighted. The
 * open flag lives only inside SectionMenu, so callers supply just the current key and the
 * callbacks. sectionLabel maps the same keys to display names and sends any other key to "Clock",
 * so the keys in both places have to be kept in step.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obtaria.com.clock.app.ui.theme.HexaMint
import obtaria.com.clock.app.ui.theme.HexaNavy
import obtaria.com.clock.app.ui.theme.HexaTeal

/**
 * Section menu. Tapping the hamburger opens a dropdown that lists Clock / Time card /
 * Tasks / Tickets / Chat / Notes / Passwords. The active section is highlighted.
 */
@Composable
fun SectionMenu(
    current: String,
    onClock: () -> Unit,
    onTasks: () -> Unit,
    onTickets: () -> Unit,
    onChat: () -> Unit,
    onNotes: () -> Unit,
    onPasswords: () -> Unit,
    onTimeCard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the menu stays open while the parent recomposes; callers cannot open or close
    // it directly.
    var open by remember { mutableStateOf(false) }
    // Rebuilt on each recomposition so it picks up the latest callbacks, and its order is the
    // display order. With current "notes", the sixth row is highlighted. An unknown key such as
    // "home" highlights no row, even though sectionLabel would show "Clock".
    val items = listOf(
        MenuItem("clock", "Clock", onClock),
        MenuItem("timecard", "Time card", onTimeCard),
        MenuItem("tasks", "Tasks", onTasks),
        MenuItem("tickets", "Tickets", onTickets),
        MenuItem("chat", "Chat", onChat),
        MenuItem("notes", "Notes", onNotes),
        MenuItem("passwords", "Passwords", onPasswords),
    )
    // Holding the button and the dropdown in one Box makes the DropdownMenu position itself
    // against the button's area.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The tap only opens the menu; closing goes through dismissal or an item click.
        IconButton(
            onClick = { open = true },
            modifier = Modifier.semantics { contentDescription = "Open menu" },
        ) {
            // Three-line "hamburger" glyph drawn with Boxes.
            HamburgerGlyph()
        }
        // Outside taps or back press reset the flag, so the next button tap reopens the menu.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            shape = RoundedCornerShape(16.dp),
            containerColor = Color.White,
        ) {
            items.forEach { item ->
                val selected = current == item.key
                // The selected row gets teal bold text on mint. The handler closes the menu before
                // calling the callback, so the menu is already dismissed when the section changes.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = item.label,
                            color = if (selected) HexaTeal else HexaNavy,
                            fontSize = 16.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        )
                    },
                    onClick = {
                        open = false
                        item.onClick()
                    },
                    modifier = Modifier.background(
                        if (selected) HexaMint else Color.Transparent
                    ),
                )
            }
        }
    }
}

/** Display label for a section key; unknown keys map to "Clock". */
fun sectionLabel(current: String): String = when (current) {
    "timecard" -> "Time card"
    "tasks" -> "Tasks"
    "tickets" -> "Tickets"
    "chat" -> "Chat"
    "notes" -> "Notes"
    "passwords" -> "Passwords"
    else -> "Clock"
}

/**
 * Decorative only; the IconButton's semantics supply the spoken label.
 */
@Composable
private fun HamburgerGlyph() {
    Column(
        modifier = Modifier.width(18.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        repeat(3) {
            // Three 18×2dp bars with 4dp gaps give a glyph 14dp tall (3×2 + 2×4).
            Box(modifier = Modifier.size(18.dp, 2.dp).background(HexaNavy, RoundedCornerShape(1.dp)))
        }
    }
}
