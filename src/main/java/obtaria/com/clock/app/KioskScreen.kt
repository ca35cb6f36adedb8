/*
 * Shows a shop clock kiosk where staff pick their own card and enter a PIN to clock in or out. On
 * each token the screen posts a kiosk_roster request and passes the reply to applyRoster, which
 * fills the branch, job and staff lists and repairs stale choices. The states are kept as
 * MutableState objects so the same objects can go to KioskScreenItemContent for each card and to
 * submitKioskClock from the dialog's confirm button. Setting the selected person opens the PIN
 * dialog, and a timer clears it after a pause. The helpers at the end turn the roster JSON into
 * lists and format time since clock-in.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obtaria.com.clock.app.ui.theme.HexaClockIn
import obtaria.com.clock.app.ui.theme.HexaClockOut
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaNavy
import obtaria.com.clock.app.ui.theme.HexaTeal

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Lays out a header, the branch and job menus, a clocked-in summary and a card grid, then draws
 * the PIN dialog on top while a person is selected.
 */
@Composable
fun KioskScreen(
    modifier: Modifier = Modifier,
    api: ClockApi,
    token: String,
    companyName: String,
    onLogout: () -> Unit
) {
    // Used only to launch submitKioskClock from the confirm click, since a click handler cannot
    // suspend.
    val scope = rememberCoroutineScope()
    // Starts true so the spinner shows, not the empty-roster text, before the first reply arrives.
    var loading by remember { mutableStateOf(true) }
    // The states that the card, the person choice and the clock call share are held as objects.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val staffState = remember { mutableStateOf<List<KioskPerson>>(emptyList()) }
    val staff by staffState
    val jobsState = remember { mutableStateOf<List<KioskChoice>>(emptyList()) }
    val jobs by jobsState
    val branchesState = remember { mutableStateOf<List<KioskChoice>>(emptyList()) }
    val branches by branchesState
    // Holds 0 until a roster arrives, and applyRoster then moves it to the first offered branch.
    val branchIdState = remember { mutableIntStateOf(0) }
    var branchId by branchIdState
    // 0 means the "No job" entry that the job menu adds in front of the roster jobs.
    val jobIdState = remember { mutableIntStateOf(0) }
    var jobId by jobIdState
    // Non-null opens the PIN dialog for that person, and null closes it.
    val selectedState = remember { mutableStateOf<KioskPerson?>(null) }
    var selected by selectedState
    // When true the dialog asks for a new PIN twice in text fields instead of showing the keypad.
    val setupPinState = remember { mutableStateOf(false) }
    var setupPin by setupPinState
    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    val pinConfirmState = remember { mutableStateOf("") }
    var pinConfirm by pinConfirmState
    val pinMessageState = remember { mutableStateOf("") }
    var pinMessage by pinMessageState
    // Advanced every second by the ticker below and passed to the cards, so their elapsed times
    // redraw.
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var now by nowState

    // Keyed on token, so a new token reloads the roster. loading is cleared before success is
    // checked, so a failed call shows its message and keeps whatever lists were loaded before.
    LaunchedEffect(token) {
        loading = true
        val response = api.post(mapOf("action" to "kiosk_roster", "token" to token))
        loading = false
        if (!response.success) {
            message = response.message
            return@LaunchedEffect
        }
        message = ""
        applyRoster(branchesState, jobsState, staffState, branchIdState, jobIdState, response.data)
    }

    // Runs until the screen leaves composition, which cancels the loop inside delay.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }

    // Closes the PIN dialog after 30 seconds without input.
    LaunchedEffect(selected?.id, pin, pinConfirm) {
        // pin and pinConfirm are keys, so each keystroke restarts the 30-second wait. The timeout
        // therefore counts from the last input, and nothing waits while no one is selected.
        if (selected == null) return@LaunchedEffect
        delay(30000)
        // Clears the setup flag and the PIN notice as well as the entered digits, so the next
        // person starts on a fresh keypad.
        selected = null
        pin = ""
        pinConfirm = ""
        setupPin = false
        pinMessage = ""
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // The name takes the spare width, and a long name is cut with an ellipsis so the log-out
        // button stays visible.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    companyName.ifBlank { "Shop clock" },
                    color = HexaNavy,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text("Company clock", color = HexaTeal, fontWeight = FontWeight.Medium)
            }
            TextButton(onClick = onLogout) { Text("Log out") }
        }
        Spacer(modifier = Modifier.height(8.dp))

        // Hidden with one branch or none, because applyRoster has already chosen the only branch
        // or left 0.
        if (branches.size > 1) {
            ChoiceMenu(
                label = "Branch",
                current = branches.firstOrNull { it.id == branchId }?.name ?: "Branch",
                choices = branches,
                onPick = { branchId = it }
            )
        }
        // The added entry with id 0 lets staff clear the job. The label also reads "No job" when
        // jobId is 0 or no longer matches any job.
        ChoiceMenu(
            label = "Job",
            current = jobs.firstOrNull { it.id == jobId }?.name ?: "No job",
            choices = listOf(KioskChoice(0, "No job")) + jobs,
            onPick = { jobId = it }
        )

        // Built from the clocked_in flags of the current roster, for example two such people give
        // "Clocked in (2): " followed by their two names.
        val clockedIn = staff.filter { it.clockedIn }
        Text(
            if (clockedIn.isEmpty()) "Nobody is clocked in."
            else "Clocked in (${clockedIn.size}): ${clockedIn.joinToString(", ") { it.name }}",
            color = HexaMuted,
            modifier = Modifier.padding(vertical = 8.dp)
        )

        // Shows roster load errors and any message the cards or the clock call write to
        // messageState.
        if (message.isNotBlank()) {
            Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp))
        }

        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = HexaTeal)
            }
        } else if (staff.isEmpty()) {
            Text("No people are on this shop clock yet.", color = HexaMuted)
        } else {
            // Adaptive(150.dp) fits as many columns of at least 150dp as the width allows, for
            // example 500dp gives three columns (3×150 + 2×10 = 470), while four would need 640.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Built once per grid content pass from the shared states and then called for each
                // index with the grid's item scope.
                val itemContent = KioskScreenItemContent(
                    staff, branchIdState, messageState, selectedState, setupPinState, pinState, pinConfirmState,
                    pinMessageState, nowState
                )
                // Keys are the person ids, so a card keeps its state when a reload reorders the
                // roster.
                items(staff.size, key = { staff[it].id }) { itemContent(this, it) }
            }
        }
    }

    // Dismissing by tapping outside or by Cancel clears the person and both PIN fields.
    selected?.let { person ->
        AlertDialog(
            onDismissRequest = { selected = null; pin = ""; pinConfirm = "" },
            confirmButton = {
                Button(
                    onClick = {
                        if (pin.length == 4 && (!setupPin || pinConfirm.length == 4)) {
                            // Set before the coroutine starts so the button is disabled at once
                            // and a second tap cannot send a second request.
                            saving = true
                            scope.launch {
                                // Gets the state objects, not their values, so the result can
                                // update the PIN, the lists, the selection and the messages after
                                // the suspend call returns.
                                submitKioskClock(
                                    token, person, api, pinState, branchIdState, jobIdState, setupPinState,
                                    pinConfirmState, savingState, pinMessageState, branchesState, jobsState,
                                    staffState, selectedState, messageState
                                )
                            }
                        } else {
                            // Also reached in setup mode when the confirmation has fewer than 4
                            // digits.
                            pinMessage = "PIN must be exactly 4 digits."
                        }
                    },
                    enabled = !saving,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (person.clockedIn) HexaClockOut else HexaClockIn
                    )
                ) {
                    Text(if (saving) "Saving..." else if (person.clockedIn) "Clock out" else "Clock in")
                }
            },
            dismissButton = { TextButton(onClick = { selected = null; pin = ""; pinConfirm = "" }) { Text("Cancel") } },
            title = { Text(if (person.clockedIn) "Clock out ${person.name}" else "Clock in ${person.name}") },
            text = {
                Column {
                    // Shows notices written by the validation above or by the clock call, above
                    // the PIN input.
                    if (pinMessage.isNotBlank()) {
                        Text(pinMessage, color = HexaMuted)
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    if (setupPin) {
                        // Input longer than 4 characters is ignored, and shorter input keeps only
                        // its digits, for example "12a" becomes "12".
                        OutlinedTextField(
                            value = pin,
                            onValueChange = { if (it.length <= 4) pin = it.filter(Char::isDigit) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("New PIN") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedTextField(
                            value = pinConfirm,
                            onValueChange = { if (it.length <= 4) pinConfirm = it.filter(Char::isDigit) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Confirm PIN") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true
                        )
                    } else {
                        // Shows one dot per entered digit so the PIN is not visible on the shared
                        // screen.
                        Text(
                            if (pin.isEmpty()) "Enter PIN" else "\u2022".repeat(pin.length),
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // The twelve keys split into four rows of three: 1–3, 4–6, 7–9, then
                        // clear, 0 and backspace.
                        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "\u232b").chunked(3).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                                // C empties the PIN, backspace removes the last digit, and a digit
                                // is added only while fewer than 4 are entered.
                                row.forEach { key ->
                                    OutlinedButton(
                                        onClick = {
                                            pin = when (key) {
                                                "C" -> ""
                                                "\u232b" -> pin.dropLast(1)
                                                else -> if (pin.length < 4) pin + key else pin
                                            }
                                        },
                                        modifier = Modifier.weight(1f).height(56.dp)
                                    ) {
                                        Text(key, fontSize = 20.sp)
                                    }
                                }
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                    }
                }
            }
        )
    }
}

/**
 * Each menu keeps its own open flag. Picking an entry closes the menu and reports only the chosen
 * id, and the caller stores it.
 */
@Composable
private fun ChoiceMenu(label: String, current: String, choices: List<KioskChoice>, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
    ) {
        Text(label, color = HexaNavy, modifier = Modifier.padding(end = 8.dp))
        Box {
            OutlinedButton(onClick = { open = true }) {
                Text(current, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                choices.forEach { choice ->
                    DropdownMenuItem(
                        text = { Text(choice.name) },
                        onClick = { open = false; onPick(choice.id) }
                    )
                }
            }
        }
    }
}

/** One person on the kiosk: branches empty means every branch. */
data class KioskPerson(
    val id: Int,
    val name: String,
    val clockedIn: Boolean,
    val clockIn: String,
    val jobName: String,
    val hasPin: Boolean,
    val branches: List<Int>
)

/** A branch or a job that the kiosk offers. */
data class KioskChoice(val id: Int, val name: String)

/** Stores the roster lists and drops a branch or job choice that is no longer offered. */
fun applyRoster(
    branches: MutableState<List<KioskChoice>>,
    jobs: MutableState<List<KioskChoice>>,
    staff: MutableState<List<KioskPerson>>,
    branchId: MutableIntState,
    jobId: MutableIntState,
    data: JSONObject
) {
    /**
     * The three lists are replaced before the choices are checked, so the checks run against the
     * new roster.
     */
    branches.value = choices(data, "branches")
    jobs.value = choices(data, "jobs")
    staff.value = people(data)
    /**
     * A branch id that is missing from the new list is replaced by the first branch, or by 0 when
     * there are none. For example, the first load with branchId 0 and branches 7 and 9 selects 7.
     */
    if (branches.value.none { it.id == branchId.intValue }) {
        branchId.intValue = branches.value.firstOrNull()?.id ?: 0
    }
    /**
     * Job 0 is always kept. A job removed from the roster falls back to 0 instead of to another
     * job.
     */
    if (jobId.intValue != 0 && jobs.value.none { it.id == jobId.intValue }) {
        jobId.intValue = 0
    }
}

/**
 * A missing array gives an empty list and non-object entries are skipped. Missing fields become id
 * 0 and an empty name.
 */
private fun choices(data: JSONObject, key: String): List<KioskChoice> {
    val arr = data.optJSONArray(key) ?: return emptyList()
    val out = mutableListOf<KioskChoice>()
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        out += KioskChoice(obj.optInt("id"), obj.optString("name"))
    }
    return out
}

/**
 * Reads the staff array the same way, skipping non-object entries.
 */
private fun people(data: JSONObject): List<KioskPerson> {
    val arr = data.optJSONArray("staff") ?: return emptyList()
    val out = mutableListOf<KioskPerson>()
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        val branches = mutableListOf<Int>()
        val ids = obj.optJSONArray("branches")
        // No branches array leaves the list empty, which KioskPerson treats as every branch.
        if (ids != null) for (j in 0 until ids.length()) branches += ids.optInt(j)
        out += KioskPerson(
            obj.optInt("id"),
            obj.optString("name"),
            obj.optBoolean("clocked_in"),
            obj.optString("clock_in"),
            obj.optString("job_name"),
            obj.optBoolean("has_pin"),
            branches
        )
    }
    return out
}

/**
 * Turns a "yyyy-MM-dd HH:mm:ss" clock-in text into epoch milliseconds, read in the device's
 * default time zone. Blank or unparsable text gives 0, which elapsedSince treats as no clock-in.
 */
private fun clockMillis(value: String): Long {
    if (value.isBlank()) return 0L
    return try {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value)?.time ?: 0L
    } catch (_: Exception) {
        0L
    }
}

/**
 * Formats the time from clockIn to now as hours, minutes and seconds. For example, 3725 seconds
 * gives "01:02:05". Hours do not wrap at 24, so 90000 seconds gives "25:00:00".
 */
fun elapsedSince(clockIn: String, now: Long): String {
    val start = clockMillis(clockIn)
    // Returns an empty text when the clock-in could not be read.
    if (start <= 0) return ""
    // A clock-in later than now is shown as 00:00:00 instead of a negative time.
    val seconds = maxOf((now - start) / 1000, 0)
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    val secs = seconds % 60
    return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs)
}
