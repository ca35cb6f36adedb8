/*
 * Lets the user enter a date range, asks the hub for the time card of that range and lists its
 * lines under the totals. load posts a time_card request and sets either report or message. Once a
 * report is loaded, the save launcher asks for a file and writes the bytes from buildTimeCardPdf
 * into it. The range starts 13 days before today and ends today, 14 days counting both ends.
 */
package obtaria.com.clock.app

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import obtaria.com.clock.app.ui.theme.HexaClockOut
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaNavy
import obtaria.com.clock.app.ui.theme.HexaTeal

/** The time card of a period: its lines and totals from the hub, and the PDF of it. */
@Composable
fun TimeCardSection(api: ClockApi, token: String, context: Context) {
    val scope = rememberCoroutineScope()
    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
    val day = 24L * 60 * 60 * 1000
    val from = remember { mutableStateOf(OfflineStore.formatYmd(System.currentTimeMillis() - 13 * day)) }
    val to = remember { mutableStateOf(OfflineStore.formatYmd(System.currentTimeMillis())) }
    val report = remember { mutableStateOf<TimeCardReport?>(null) }
    val message = remember { mutableStateOf("") }
    // The dates are sent trimmed but unchecked; on failure the previous report stays on screen
    // beside the message.
    fun load() = scope.launch {
        val result = api.post(mapOf("action" to "time_card", "token" to token, "date_from" to from.value.trim(), "date_to" to to.value.trim()))
        message.value = if (result.success) "" else result.message
        if (result.success) report.value = result.data.toTimeCardReport()
    }
    // A cancelled picker gives a null uri, and then nothing is written.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val card = report.value
        if (uri == null || card == null) return@rememberLauncherForActivityResult
        message.value = try {
            context.contentResolver.openOutputStream(uri)?.use { it.write(buildTimeCardPdf(context, card)) }
            "PDF saved"
        } catch (e: Exception) { "Could not save the PDF: ${e.message}" }
    }
    // Loads on first composition and again whenever the token changes.
    LaunchedEffect(token) { load() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(from.value, { from.value = it }, Modifier.weight(1f), label = { Text("From YYYY-MM-DD") }, singleLine = true)
            OutlinedTextField(to.value, { to.value = it }, Modifier.weight(1f), label = { Text("To YYYY-MM-DD") }, singleLine = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ load() }, colors = ButtonDefaults.buttonColors(containerColor = HexaTeal)) { Text("Show") }
            // Suggests a file name built from the field texts as they stand, even if edited since
            // the last Show.
            OutlinedButton({ save.launch("timecard-${from.value}-${to.value}.pdf") }, enabled = report.value != null) { Text("Save PDF") }
        }
        if (message.value.isNotBlank()) Text(message.value, color = HexaClockOut)
        report.value?.let { card ->
            Text("Paid ${pdfHours(card.paidMinutes)} · Breaks ${pdfHours(card.breakMinutes)} · Days ${card.lines.map { it.startAt.take(10) }.distinct().size}", color = HexaNavy, fontWeight = FontWeight.Bold)
            if (card.lines.isEmpty()) Text("No time in this period.", color = HexaMuted)
            card.lines.forEach { line ->
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // A running line has no end yet, so it shows "now".
                    Text("${pdfDay(line.startAt.take(10))}  ${pdfClock(line.startAt)} – ${if (line.running) "now" else pdfClock(line.endAt)}  ·  ${pdfHours(line.paidMinutes)}", color = HexaNavy)
                    // Blank project, client, job or status parts are left out before joining.
                    Text(listOf(line.projectName, line.clientName, line.jobName, pdfStatus(line)).filter { it.isNotBlank() }.joinToString(" · "), color = HexaMuted, fontSize = 13.sp)
                }
            }
        }
    }
}
