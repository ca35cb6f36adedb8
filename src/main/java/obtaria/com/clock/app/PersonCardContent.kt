/*
 * Draws one person's kiosk card body: their name, the action a tap would take, and a status line.
 * The public KioskPersonCard builds a PersonCardContent from the person and the shared time state,
 * then calls its Content extension inside the caller's column scope. Everything shown comes from
 * the person's clockedIn flag and the current time read from now.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obtaria.com.clock.app.ui.theme.HexaClockIn
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaNavy

private class PersonCardContent(
    private val person: KioskPerson,
    private val now: MutableLongState,
) {
    @Composable
    fun ColumnScope.Content() {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    person.name,
                    color = HexaNavy,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The label names the opposite of the current state, so a clocked-in person sees
                // Clock out and anyone else sees Clock in.
                Text(
                    if (person.clockedIn) "Clock out" else "Clock in",
                    color = if (person.clockedIn) HexaClockIn else HexaMuted,
                    fontWeight = FontWeight.Medium,
                )
                // Reading now.longValue here ties this text to that state, so it redraws as the
                // time changes. Blank parts are dropped, so a blank jobName leaves just the
                // elapsed text with no separator.
                Text(
                    if (person.clockedIn) listOf(
                        elapsedSince(
                            person.clockIn,
                            now.longValue,
                        ), person.jobName,
                    ).filter { it.isNotBlank() }.joinToString(" · ") else "Idle",
                    color = HexaMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
}

/** The kiosk card's body for one person, inside the card's column. */
@Composable
fun ColumnScope.KioskPersonCard(person: KioskPerson, now: MutableLongState) =
    with(PersonCardContent(person, now)) { Content() }
