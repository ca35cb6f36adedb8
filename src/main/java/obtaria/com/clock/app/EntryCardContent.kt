/*
 * Renders a vault entry's summary as a padded column of up to three text lines: a bold title, an
 * optional username and a muted meta line.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaNavy

class EntryCardContent(
    private val entry: VaultEntry,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = Column(Modifier.padding(14.dp)) {
        Text(
            entry.title,
            color = HexaNavy,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
        )
        // A blank or whitespace-only username drops this line entirely instead of leaving an empty
        // gap.
        if (entry.username.isNotBlank()) Text(
            entry.username,
            color = HexaNavy,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Joins category, scope label and a fixed mask with " · ", skipping blank parts; an empty
        // category gives "Shared · ••••••••", and any scope other than "private" shows as Shared.
        Text(
            listOf(
                entry.categoryName,
                if (entry.scope == "private") "Private" else "Shared",
                "••••••••",
            ).filter { it.isNotBlank() }.joinToString(" · "),
            color = HexaMuted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
