/*
 * Draws the signed-in part of the app: a bar with the section menu, server settings for the super
 * admin and Log Out, above the section named by AppState.section. The clock section loads the
 * status from the hub, ticks the elapsed time each second while clocked in, and retries queued
 * offline changes every five seconds while any wait. Clock taps pass through a location question
 * asked once, and entry changes go through entryCall, which posts them and applies the returned
 * status, or on a network failure queues them in OfflineStore and shows the queue. The AppState
 * wrappers pass each shared state to the top-level helpers, keeping the composables short.
 */
package obtaria.com.clock.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import obtaria.com.clock.app.ui.theme.HexaClockIn
import obtaria.com.clock.app.ui.theme.HexaClockOut
import obtaria.com.clock.app.ui.theme.HexaMint
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaNavy
import obtaria.com.clock.app.ui.theme.HexaTeal
import org.json.JSONObject

private val T = ComposableSingletonsMainActivity

/** The signed-in screen: the section menu, Log Out and the chosen section. */
@Composable
fun ClockScreen(s: AppState, api: ClockApi, token: String, prefs: SharedPreferences, context: Context, onLogout: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each menu choice sets the section and clears openId, so an item opened from an alert
            // is not opened again when the person changes section by hand.
            val go = { key: String -> { s.section.value = key; s.openId.intValue = 0 } }
            SectionMenu(
                current = s.section.value, onClock = go("clock"), onTasks = go("tasks"), onTickets = go("tickets"),
                onChat = go("chat"), onNotes = go("notes"), onPasswords = go("passwords"), onTimeCard = go("timecard"),
            )
            Text(sectionLabel(s.section.value), color = HexaNavy, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (s.isSuperAdmin.value) TextButton({ s.showMasterSettings.value = true }) { Text("Server settings") }
            OutlinedButton(onLogout, content = T.logOutText)
        }
        Box(Modifier.weight(1f)) {
            // Any key not listed, including the default clock, shows the clock section; only chat
            // and tasks get a back action, which returns to the clock.
            when (s.section.value) {
                "passwords" -> PasswordsScreen(api = api, token = token)
                "timecard" -> TimeCardSection(api, token, context)
                "notes" -> NotesScreen(Modifier.fillMaxSize(), api, token)
                "chat" -> ChatScreen(api = api, token = token, openKind = s.openKind.value, openId = s.openId.intValue, onBack = { s.section.value = "clock" })
                "tasks" -> TasksScreen(api = api, token = token, openId = s.openId.intValue, onBack = { s.section.value = "clock" })
                "tickets" -> TicketsScreen(api = api, token = token, openId = s.openId.intValue)
                else -> ClockSection(s, api, token, prefs, context)
            }
        }
    }
}

// The clock's steps with the app's state: the helpers take every state they may change.
private fun AppState.applyStatus(prefs: SharedPreferences, data: JSONObject) = applyStatus(
    prefs, isKiosk, userName, companyName, companyLogoUrl, latestVersionCode, latestVersionName, apkUrl, liveName,
    localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName, masterName,
    masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting, clockedIn, projects, clients, selectedProjectId,
    selectedClientId, entries, todayMinutes, weekMinutes, weekDays, notes, clockInEpoch, elapsed, pendingSync, data,
    saveSession = true,
)

/**
 * Takes the same states as applyStatus without reply data; this file calls it after each local
 * change to the OfflineStore queue, so the screen follows the queue without a hub reply.
 */
private fun AppState.applyQueuedOnly(prefs: SharedPreferences) = applyQueuedOnly(
    prefs, isKiosk, userName, companyName, companyLogoUrl, latestVersionCode, latestVersionName, apkUrl, liveName,
    localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName, masterName,
    masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting, clockedIn, projects, clients, selectedProjectId,
    selectedClientId, entries, todayMinutes, weekMinutes, weekDays, notes, clockInEpoch, elapsed, pendingSync,
)

/**
 * The only wrapper that takes flushing; it runs at start-up when the queue is not empty and from
 * the five-second retry loop.
 */
private suspend fun AppState.flush(prefs: SharedPreferences, context: Context, api: ClockApi) = flushPendingSync(
    prefs, context, api, flushing, pendingSync, error, loading, latestVersionCode, latestVersionName, apkUrl, liveName,
    localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName, masterName,
    masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting, pendingToken, otp, password, clockedIn, elapsed,
    companyName, companyLogoUrl, projects, clients, entries, todayMinutes, weekMinutes, weekDays, selectedWeekDay,
    notes, selectedProjectId, selectedClientId, showMasterSettings, isKiosk, screen, userName, clockInEpoch,
)

/**
 * Runs the PendingClock chosen by a tap; ClockSection sets loading before launching it.
 */
private suspend fun AppState.runClock(pending: PendingClock, prefs: SharedPreferences, context: Context, api: ClockApi) = pendingClockSync(
    pending, prefs, context, api, loading, error, selectedProjectId, selectedClientId, notes, entries, clockInEpoch,
    isKiosk, userName, companyName, companyLogoUrl, latestVersionCode, latestVersionName, apkUrl, liveName, localName,
    localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName, masterName, masterUrl,
    masterLocalName, masterLocalUrl, masterLocalTesting, clockedIn, projects, clients, todayMinutes, weekMinutes,
    weekDays, elapsed, pendingSync, pendingToken, otp, password, selectedWeekDay, showMasterSettings, screen, flushing,
)

/**
 * Called from Save details while clocked in; the caller sets loading before the launch.
 */
private suspend fun AppState.saveDetails(token: String, prefs: SharedPreferences, context: Context, api: ClockApi) = updateDetails(
    token, prefs, context, api, selectedProjectId, selectedClientId, notes, clockInEpoch, isKiosk, userName, companyName,
    companyLogoUrl, latestVersionCode, latestVersionName, apkUrl, liveName, localName, localTesting, isSuperAdmin,
    liveUrlStored, localUrlStored, selectedServer, serverName, masterName, masterUrl, masterLocalName, masterLocalUrl,
    masterLocalTesting, clockedIn, projects, clients, entries, todayMinutes, weekMinutes, weekDays, elapsed, pendingSync,
    loading, error, pendingToken, otp, password, selectedWeekDay, showMasterSettings, screen,
)

/**
 * Posts one change to an entry and shows the status it returns. Without the hub, offline() keeps the
 * change on this phone instead.
 */
private suspend fun AppState.entryCall(prefs: SharedPreferences, context: Context, api: ClockApi, fields: Map<String, Any?>, offline: () -> Unit) {
    // Sets loading itself and clears it as soon as the post returns, before the result is handled.
    loading.value = true; error.value = ""
    // The token is read from preferences at call time and added last, so it replaces any token key
    // already in fields.
    val result = api.post(fields + ("token" to prefs.getString("token", "").orEmpty()))
    loading.value = false
    when {
        result.success -> applyStatus(prefs, result.data)
        isNetworkError(result.message) -> {
            // The queue gets the fields without the token, which was added only to the posted
            // copy, under the action's name. offline then patches any cached copy on this phone
            // before the queue is shown again.
            OfflineStore.enqueue(prefs, fields["action"].toString(), fields)
            offline()
            applyQueuedOnly(prefs)
            error.value = offlineSavedMessage()
        }
        // An expired or invalid session clears the session and returns to sign-in, keeping the
        // hub's message in error.
        isSessionInvalid(result.message) -> { error.value = result.message; clearSession(context); screen.value = Screen.Login }
        else -> error.value = result.message
    }
}

@Composable
private fun ClockSection(s: AppState, api: ClockApi, token: String, prefs: SharedPreferences, context: Context) {
    val scope = rememberCoroutineScope()
    // A clock tap waiting for the location answer; null when none waits.
    val parked = remember { mutableStateOf<PendingClock?>(null) }
    val confirmSubmitAll = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<TimeEntry?>(null) }
    val editing = remember { mutableStateOf<TimeEntry?>(null) }
    val editStart = remember { mutableStateOf("") }
    // Guards against a second clock request while one runs: the call returns at once if loading is
    // set, and otherwise sets it before the launch.
    fun clock(pending: PendingClock) {
        if (s.loading.value) return
        s.loading.value = true
        scope.launch { s.runClock(pending, prefs, context, api) }
    }
    // Whatever the permission answer, the parked tap then runs and the slot empties.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        parked.value?.let(::clock); parked.value = null
    }
    // A clock tap asks once where the phone is; the tap waits for the answer.
    fun tap(pending: PendingClock) {
        // The location question shows at most once while location_asked stays stored; with
        // permission already granted, or after the question, taps clock straight away.
        if (LocationHelper.hasPermission(context) || prefs.getBoolean("location_asked", false)) clock(pending)
        else parked.value = pending
    }
    // Runs again when the token changes. The queue is shown first so the screen has content before
    // the hub answers. With a status reply and an empty queue the reply is applied; with queued
    // changes waiting they are flushed instead of the reply being applied.
    LaunchedEffect(token) {
        HubAlerts.ensureBackground(context)
        s.applyQueuedOnly(prefs)
        val result = api.post(mapOf("action" to "status", "token" to token))
        when {
            result.success && OfflineStore.count(prefs) == 0 -> s.applyStatus(prefs, result.data)
            result.success -> s.flush(prefs, context, api)
            isSessionInvalid(result.message) -> { s.clearSession(context); s.screen.value = Screen.Login }
            // A network failure is silent here: the queued view stays and clockReady is still set.
            !isNetworkError(result.message) -> s.error.value = result.message
        }
        s.clockReady.value = true
    }
    // Restarted when clockedIn or the start time changes; the loop ends when clockedIn turns
    // false, and elapsedText is recomputed from the epoch each second rather than counted, so
    // delays do not add up.
    LaunchedEffect(s.clockedIn.value, s.clockInEpoch.longValue) {
        while (s.clockedIn.value) { s.elapsed.value = elapsedText(s.clockInEpoch.longValue); delay(1000) }
    }
    // Keyed on the count, so each change restarts the wait: a flush that lowers the count starts a
    // fresh five-second cycle, and at zero the loop exits.
    LaunchedEffect(s.pendingSync.intValue) {
        // Queued changes go out as soon as the hub answers again.
        while (s.pendingSync.intValue > 0) { delay(5000); s.flush(prefs, context, api) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Blank parts are dropped, so with no user name only the company name shows, with no
        // separator.
        Text(listOf(s.userName.value, s.companyName.value).filter { it.isNotBlank() }.joinToString(" · "), color = HexaMuted)
        if (s.clockedIn.value) {
            Text("Clocked in  ${s.elapsed.value}", color = HexaClockIn, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Button({ tap(PendingClock("clock_out")) }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = HexaClockOut), content = T.clockOutText)
        } else {
            Text("Clocked out", color = HexaNavy, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Button({ tap(PendingClock("clock_in")) }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = HexaClockIn), content = T.clockInText)
            // Continue last uses the first entry in list order whose canContinue is set.
            val last = s.entries.value.firstOrNull { it.canContinue }
            if (last != null) OutlinedButton({ tap(PendingClock("clock_in", last.taskId, last.customerId, last.notes)) }, Modifier.fillMaxWidth(), content = T.continueLastText)
        }
        Picker(T.projectLabel, s.projects.value, s.selectedProjectId, T.noProjectText, T.noProjectsYetText)
        Picker(T.clientLabel, s.clients.value, s.selectedClientId, T.noClientText, T.noClientsYetText)
        OutlinedTextField(s.notes.value, { s.notes.value = it }, Modifier.fillMaxWidth(), label = T.notesLabel)
        // loading is set before the launch; the button only shows while clocked in.
        if (s.clockedIn.value) OutlinedButton({ s.loading.value = true; scope.launch { s.saveDetails(token, prefs, context, api) } }, content = T.saveDetailsText)
        if (s.pendingSync.intValue > 0) Text("${s.pendingSync.intValue} waiting to sync", color = HexaTeal, fontWeight = FontWeight.SemiBold)
        if (s.error.value.isNotBlank()) Text(s.error.value, color = HexaClockOut)
        Text("Today ${hours(s.todayMinutes.intValue)} · Week ${hours(s.weekMinutes.intValue)}", color = HexaNavy, fontWeight = FontWeight.SemiBold)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            s.weekDays.value.forEach { day ->
                val selected = s.selectedWeekDay.value == day.date
                Card(
                    Modifier.clickable { s.selectedWeekDay.value = if (selected) "" else day.date },
                    colors = CardDefaults.cardColors(containerColor = if (selected) HexaTeal else HexaMint),
                ) {
                    Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(day.label, color = if (selected) Color.White else HexaNavy, fontSize = 12.sp)
                        Text(hours(day.minutes), color = if (selected) Color.White else HexaNavy, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        if (s.entries.value.any { it.canSubmit }) OutlinedButton({ confirmSubmitAll.value = true }) { Text("Submit all drafts") }
        // An empty selectedWeekDay shows every entry; otherwise only entries whose startAt begins
        // with that day's date string.
        s.entries.value.filter { s.selectedWeekDay.value.isBlank() || it.startAt.startsWith(s.selectedWeekDay.value) }.forEach { entry ->
            EntryCard(entry, onContinue = { tap(PendingClock("clock_in", entry.taskId, entry.customerId, entry.notes)) },
                onEdit = { editing.value = entry; editStart.value = "" },
                onSubmit = { scope.launch { s.entryCall(prefs, context, api, mapOf("action" to "entry_submit", "entry_id" to entry.id)) {} } },
                onDelete = { deleting.value = entry })
        }
        TimeOffPanel(api, token)
        FilesPanel(api, token)
    }
    // Both buttons store location_asked, so the dialog shows no more. Continue asks for coarse
    // location and lets the permission callback run the tap; Not now runs it without asking.
    parked.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { parked.value = null },
            title = T.locationTitle,
            text = T.locationExplanation,
            confirmButton = {
                TextButton({ prefs.edit().putBoolean("location_asked", true).apply(); permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION) }, content = T.locationContinueText)
            },
            dismissButton = {
                TextButton({ prefs.edit().putBoolean("location_asked", true).apply(); parked.value = null; clock(pending) }, content = T.locationNotNowText)
            },
        )
    }
    // The dialog closes before the call; offline, nothing is patched on the phone and the action
    // is only queued.
    if (confirmSubmitAll.value) AlertDialog(
        onDismissRequest = { confirmSubmitAll.value = false },
        title = T.submitAllTitle,
        text = T.submitAllWarning,
        confirmButton = {
            TextButton({
                confirmSubmitAll.value = false
                scope.launch { s.entryCall(prefs, context, api, mapOf("action" to "entries_submit_all")) {} }
            }, content = T.submitAllText)
        },
        dismissButton = { TextButton({ confirmSubmitAll.value = false }, content = T.submitAllCancelText) },
    )
    deleting.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = T.deleteDraftTitle,
            text = T.deleteDraftWarning,
            confirmButton = {
                TextButton({
                    deleting.value = null
                    // A negative id marks an entry held only in the local queue: it is removed
                    // there and the view is rebuilt from the queue without a hub call. Other ids
                    // go to the hub; offline, the cached copy is dropped as well as the delete
                    // being queued.
                    if (entry.id < 0) { OfflineStore.removeAddTime(prefs, entry.id); s.applyQueuedOnly(prefs) }
                    else scope.launch { s.entryCall(prefs, context, api, mapOf("action" to "entry_delete", "entry_id" to entry.id)) { OfflineStore.removeCachedEntry(prefs, entry.id) } }
                }, content = T.deleteText)
            },
            dismissButton = { TextButton({ deleting.value = null }, content = T.deleteCancelText) },
        )
    }
    // The picker is keyed on editStart, so storing the start recreates it empty for the end pick.
    editing.value?.let { entry ->
        // Two picks: the start, then the end, each from a fresh picker.
        key(editStart.value) { DateTimePickerDialog(onDismiss = { editing.value = null }) { y, m, d, hh, mm ->
            if (hh < 0) return@DateTimePickerDialog
            // Zero-padded, so take(10) below gives the yyyy-MM-dd part and takeLast(5) the HH:mm
            // part.
            val picked = "%04d-%02d-%02d %02d:%02d".format(y, m, d, hh, mm)
            // The first pick only stores the start and keeps the dialog open for the end.
            if (editStart.value.isBlank()) { editStart.value = picked; return@DateTimePickerDialog }
            val start = editStart.value; editing.value = null
            // Seconds are added as :00 so both strings match the format parseDateTime reads.
            val startEpoch = OfflineStore.parseDateTime("$start:00"); val endEpoch = OfflineStore.parseDateTime("$picked:00")
            // An end equal to or before the start is refused; editing was cleared above, so the
            // edit ends here.
            if (endEpoch <= startEpoch) { s.error.value = "The end must come after the start."; return@DateTimePickerDialog }
            if (entry.id < 0) {
                // A local-only entry is rewritten in the queue as the start's date, start time and
                // end time; the end's date is not passed, so the end keeps the start's day.
                OfflineStore.updateAddTime(prefs, entry.id, start.take(10), start.takeLast(5), picked.takeLast(5)); s.applyQueuedOnly(prefs)
            } else scope.launch {
                s.entryCall(prefs, context, api, mapOf("action" to "entry_update", "entry_id" to entry.id, "start_at" to "$start:00", "end_at" to "$picked:00")) {
                    // Offline, the cached entry gets the new times and a duration in whole
                    // minutes: 08:00 to 09:30 is 5,400,000 ms, divided by 60,000 gives 90.
                    OfflineStore.patchCachedEntryTimes(prefs, entry.id, "$start:00", "$picked:00", ((endEpoch - startEpoch) / 60_000L).toInt())
                }
            }
        } }
    }
}

/**
 * Minutes as H:MM: 135 gives 2:15, and hours are not capped at 24, so 1500 gives 25:00.
 */
private fun hours(minutes: Int): String = "%d:%02d".format(minutes / 60, minutes % 60)

/** A project or client choice; the empty text shows when the hub has none. */
@Composable
private fun Picker(label: @Composable () -> Unit, items: List<NamedItem>, selected: MutableIntState, none: @Composable () -> Unit, empty: @Composable () -> Unit) {
    val open = remember { mutableStateOf(false) }
    Column {
        label()
        // With no items only the empty text shows, and the selection is left as it is.
        if (items.isEmpty()) { empty(); return@Column }
        Box {
            OutlinedButton({ open.value = true }, Modifier.fillMaxWidth()) {
                // An id with no match, including 0, shows the none text.
                val name = items.firstOrNull { it.id == selected.intValue }?.name
                if (name == null) none() else Text(name)
            }
            DropdownMenu(open.value, { open.value = false }) {
                // The first item resets the choice to 0, the id for no project or client.
                DropdownMenuItem(text = none, onClick = { selected.intValue = 0; open.value = false })
                items.forEach { item -> DropdownMenuItem(text = { Text(item.name) }, onClick = { selected.intValue = item.id; open.value = false }) }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EntryCard(entry: TimeEntry, onContinue: () -> Unit, onEdit: () -> Unit, onSubmit: () -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(12.dp)) {
            // Times come from fixed positions: characters 11 to 15 of a yyyy-MM-dd HH:mm:ss string
            // are HH:mm, the same form the edit sends as start_at and end_at.
            val end = if (entry.running) "now" else entry.endAt.drop(11).take(5)
            Text("${entry.startAt.take(10)}  ${entry.startAt.drop(11).take(5)} – $end  ·  ${hours(entry.durationMinutes)}", color = HexaNavy, fontWeight = FontWeight.SemiBold)
            Text(listOf(entry.projectName, entry.clientName, entry.status).filter { it.isNotBlank() }.joinToString(" · "), color = HexaMuted, fontSize = 13.sp)
            if (entry.notes.isNotBlank()) Text(entry.notes, color = HexaNavy, fontSize = 13.sp)
            // Each action shows only when the entry's own flag allows it, so an entry may show
            // none.
            FlowRow {
                if (entry.canContinue) TextButton(onContinue, content = T.entryContinueText)
                if (entry.canEdit) TextButton(onEdit, content = T.editTimesText)
                if (entry.canSubmit) TextButton(onSubmit, content = T.submitForApprovalText)
                if (entry.canDelete) TextButton(onDelete, content = T.deleteDraftText)
            }
        }
    }
}
