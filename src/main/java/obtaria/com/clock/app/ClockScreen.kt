package obtaria.com.clock.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obtaria.com.clock.app.ui.theme.HexaNavy

private val T = `ComposableSingletons$MainActivityKt`

/** The signed-in screen: the section menu, Log Out and the chosen section. */
@Composable
fun ClockScreen(s: AppState, api: ClockApi, token: String, prefs: SharedPreferences, context: Context, onLogout: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            val go = { key: String -> { s.section.value = key } }
            SectionMenu(
                current = s.section.value, onClock = go("clock"), onTasks = go("tasks"), onTickets = go("tickets"),
                onChat = go("chat"), onNotes = go("notes"), onPasswords = go("passwords"), onTimeCard = go("timecard"),
            )
            Text(sectionLabel(s.section.value), color = HexaNavy, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (s.isSuperAdmin.value) TextButton({ s.showMasterSettings.value = true }) { Text("Server settings") }
            OutlinedButton(onLogout, content = T.`lambda$578337969`)
        }
        Column(Modifier.weight(1f)) {
            when (s.section.value) {
                else -> Text("Hello, ${s.userName.value}", Modifier.padding(16.dp))
            }
        }
    }
}
