/*
 * A Compose screen for a shared password vault, backed by ClockApi. It lists the vault entries,
 * searches them, and opens one in an editor. Changing the search text starts reloadPasswords,
 * which posts passwords_list and fills the entries and categories states. When the search is
 * blank, it also hands id, title, username and url to VaultCatalog.save. Choosing Add or Open
 * swaps the list for PasswordEditor. A save or delete there posts to the server and calls onSaved,
 * which closes the editor and reloads the list. A password is fetched only through
 * passwords_reveal, and is sent back on save only when it was typed in. The window carries
 * FLAG_SECURE while the screen is composed.
 */
package obtaria.com.clock.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import obtaria.com.clock.app.ui.theme.HexaClockOut
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaNavy
import obtaria.com.clock.app.ui.theme.HexaTeal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps all list state in remembered MutableStates and shows one of two views. The editor appears
 * when Add was pressed or an entry was selected; otherwise the search row, hints and list appear.
 * The editor keeps its own field state, and this function learns of results only through
 * onMessage, onClose and onSaved.
 */
@Composable
fun PasswordsScreen(
    modifier: Modifier = Modifier,
    api: ClockApi,
    token: String
) {
    val view = LocalView.current
    val context = LocalContext.current
    // Seeded from VaultCatalog.autofillEnabled and re-read by the ON_RESUME observer below. Below
    // Android O it is still computed but never read, because the hint block is skipped there.
    val autofillOn = remember { mutableStateOf(VaultCatalog.autofillEnabled(context)) }
    // Keyed on Unit, so the secure flag and the observer are set up once when the screen enters
    // composition and undone in onDispose when it leaves. FLAG_SECURE keeps the window out of
    // screenshots while passwords may be on screen.
    DisposableEffect(Unit) {
        // If the view's context is not an Activity, window is null and no flag is added or
        // cleared.
        val window = (view.context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Re-check on resume, e.g. after coming back from the system autofill settings.
        val owner = context as? ComponentActivity
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                autofillOn.value = VaultCatalog.autofillEnabled(context)
            }
        }
        // When the context is not a ComponentActivity, no observer is registered and autofillOn
        // keeps its first value.
        owner?.lifecycle?.addObserver(observer)
        // Clean-up mirrors the setup, so leaving the screen removes the observer from the
        // activity's lifecycle and lets the window be captured again.
        onDispose {
            owner?.lifecycle?.removeObserver(observer)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner before the first fetch returns.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    // Replaced whole on each successful fetch; a failed fetch keeps the previous list.
    val entries = remember { mutableStateOf<List<VaultEntry>>(emptyList()) }
    val categories = remember { mutableStateOf<List<NamedItem>>(emptyList()) }
    // Non-null means a saved entry is open in the editor; showEditor alone with this null means a
    // new entry.
    val selected = remember { mutableStateOf<VaultEntry?>(null) }
    val showEditor = remember { mutableStateOf(false) }

    // One shared call, so the search effect and the editor's onSaved refresh the same states the
    // same way.
    suspend fun reload() = reloadPasswords(api, token, view, loading, error, search, categories, entries)

    // Runs on first composition and again on each change of the search text. Compose cancels the
    // previous key's coroutine, so typing "ma" and then "mai" drops the "ma" fetch if it is still
    // running.
    LaunchedEffect(search.value) { reload() }

    Column(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Read once, so the condition and the editor's entry argument see the same value in this
        // pass.
        val current = selected.value
        // Either flag opens the editor. For Add, current is null, and the editor treats that as a
        // new entry. Both close paths reset both flags, so the list comes back.
        if (showEditor.value || current != null) {
            // onSaved clears the selection before it launches the reload, so the list returns at
            // once and then updates with the server's data.
            PasswordEditor(
                entry = current,
                categories = categories.value,
                api = api,
                token = token,
                onMessage = { message.value = it },
                onClose = { showEditor.value = false; selected.value = null },
                onSaved = {
                    showEditor.value = false
                    selected.value = null
                    scope.launch { reload() }
                }
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    label = { Text("Search passwords") }
                )
                // Add only sets showEditor; selected stays null, so the editor opens blank.
                Button(
                    onClick = { showEditor.value = true },
                    modifier = Modifier.padding(start = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = HexaTeal)
                ) { Text("Add") }
            }
            Text(
                "Encrypted. Showing a password is recorded.",
                color = HexaMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp)
            )
            // The autofill hint and the set-up button appear only from Android O, the API level
            // that added the autofill framework.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // When HexaHub isn't the autofill service yet, offer a way to set it up.
                if (autofillOn.value) {
                    Text(
                        "Open a saved password and tap Open and fill. HexaHub opens the site and types the username and password after you confirm with the phone.",
                        color = HexaMuted,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                } else {
                    // If VaultCatalog.requestAutofill returns false, a toast points the user to
                    // Settings. When they come back, ON_RESUME re-reads the state and replaces
                    // this button with the hint.
                    OutlinedButton(
                        onClick = {
                            if (!VaultCatalog.requestAutofill(context)) {
                                Toast.makeText(
                                    context,
                                    "Open Settings and set HexaHub as the autofill service.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                    ) { Text("Open and fill is off \u2014 tap to set up") }
                }
            }
            // Nothing on this screen clears message, so the last save, delete or copy message
            // stays until a new one replaces it.
            if (message.value.isNotBlank()) Text(message.value, color = HexaTeal, modifier = Modifier.padding(bottom = 6.dp))
            // reloadPasswords clears error at the start of each fetch and sets it only when the
            // fetch fails.
            if (error.value.isNotBlank()) Text(error.value, color = HexaClockOut, modifier = Modifier.padding(bottom = 6.dp))
            // The spinner shows only while loading with nothing listed; during a reload with rows
            // already shown, the old rows stay visible. The empty text depends on whether a search
            // is active.
            when {
                loading.value && entries.value.isEmpty() -> CircularProgressIndicator(color = HexaTeal, modifier = Modifier.padding(top = 24.dp))
                entries.value.isEmpty() -> Text(
                    if (search.value.isBlank()) "Saved passwords show up here." else "No passwords match that search.",
                    color = HexaMuted,
                    modifier = Modifier.padding(top = 12.dp)
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by the server id, so item identity holds across reloads.
                    // LazyColumn requires these keys to be unique.
                    items(entries.value, key = { it.id }) { entry ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                                Text(entry.title, color = HexaNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                if (entry.username.isNotBlank()) {
                                    Text(entry.username, color = HexaMuted, fontSize = 13.sp)
                                }
                                // Any scope other than the exact string "private" is labelled
                                // shared.
                                Text(
                                    entry.categoryName + if (entry.scope == "private") " \u2022 only you" else " \u2022 shared",
                                    color = HexaMuted,
                                    fontSize = 12.sp
                                )
                                // Passes the list row as it is; a password reaches the editor only
                                // through the reveal call.
                                TextButton(onClick = { selected.value = entry }) { Text("Open") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Fetches the list (the search applied) and its categories; a full list also refreshes the autofill catalog. */
suspend fun reloadPasswords(
    api: ClockApi,
    token: String,
    view: View,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    search: MutableState<String>,
    categories: MutableState<List<NamedItem>>,
    entries: MutableState<List<VaultEntry>>,
) {
    // error is cleared before the request so an old failure does not linger. loading goes false
    // once a response arrives, whether it succeeded or not.
    loading.value = true
    error.value = ""
    // The query uses the trimmed text, while the catalog check below uses isBlank on the untrimmed
    // text. For whitespace-only input both treat the fetch as full.
    val response = api.post(mapOf("action" to "passwords_list", "token" to token, "search" to search.value.trim()))
    loading.value = false
    // On failure, categories, entries and the autofill catalog all keep their previous contents.
    if (!response.success) {
        error.value = response.message
        return
    }
    categories.value = response.list("categories")
    // optJSONArray gives null when entries is missing or is not an array, and that yields an empty
    // list rather than an error.
    val rows = response.data.optJSONArray("entries")
    val parsed = mutableListOf<VaultEntry>()
    if (rows != null) {
        for (index in 0 until rows.length()) {
            // Elements that are not objects are skipped, so the list can be shorter than the
            // array.
            val row = rows.optJSONObject(index) ?: continue
            // Missing fields take the opt defaults: id and category_id become 0 and strings become
            // empty. scope falls back to shared and can_edit to true, so a row without can_edit is
            // editable.
            parsed += VaultEntry(
                id = row.optInt("id"),
                title = row.optString("title"),
                username = row.optString("username"),
                url = row.optString("url"),
                notes = row.optString("notes"),
                scope = row.optString("scope", "shared"),
                categoryId = row.optInt("category_id"),
                categoryName = row.optString("category_name"),
                canEdit = row.optBoolean("can_edit", true)
            )
        }
    }
    entries.value = parsed
    // Keep the autofill index in step with the list, but only from a full (unfiltered) fetch
    // so a search filter can't shrink what autofill has to suggest. No passwords are stored.
    if (search.value.isBlank()) {
        // Only id, title, username and url are passed. For example, if a search for "bank" returns
        // 2 of 40 rows, the catalog keeps the 40 from the last unfiltered fetch.
        VaultCatalog.save(
            view.context,
            parsed.map { VaultLogin(it.id, it.title, it.username, it.url) }
        )
    }
}

/**
 * Edits one VaultEntry, or a new one when entry is null. Field state is keyed on entry?.id, so
 * opening a different entry resets the fields. The password field starts empty and is filled only
 * by a reveal or by typing, and passwordChanged decides whether a password goes into the save.
 * When canEdit is false, the text fields, the category menu and the scope toggle are disabled, and
 * Save and Delete are hidden. Show, copy and the open buttons still work in that case.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PasswordEditor(
    entry: VaultEntry?,
    categories: List<NamedItem>,
    api: ClockApi,
    token: String,
    onMessage: (String) -> Unit,
    onClose: () -> Unit,
    onSaved: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Keyed on entry?.id, so a new entry (key null) and each opened id get fresh initial values.
    val title = remember(entry?.id) { mutableStateOf(entry?.title ?: "") }
    val username = remember(entry?.id) { mutableStateOf(entry?.username ?: "") }
    // Never prefilled, since VaultEntry carries no password; a saved login shows the placeholder
    // until it is revealed.
    val password = remember(entry?.id) { mutableStateOf("") }
    val url = remember(entry?.id) { mutableStateOf(entry?.url ?: "") }
    val notes = remember(entry?.id) { mutableStateOf(entry?.notes ?: "") }
    // Falls back to the first category, then to 0 when the category list is empty, and that 0 is
    // sent as category_id as it is.
    val categoryId = remember(entry?.id) { mutableStateOf(entry?.categoryId ?: categories.firstOrNull()?.id ?: 0) }
    // New entries default to private; the toggle below only ever produces private or shared.
    val scopeValue = remember(entry?.id) { mutableStateOf(entry?.scope ?: "private") }
    val showPassword = remember(entry?.id) { mutableStateOf(false) }
    // True once the password field was typed in, false after it was filled from the server.
    val passwordChanged = remember(entry?.id) { mutableStateOf(false) }
    // dropdownOpen, the two confirm flags, saving and error are not keyed on the entry, unlike the
    // fields.
    val dropdownOpen = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val confirmDiscard = remember { mutableStateOf(false) }
    // Set by every edit handler, including category and scope changes, and checked by Back. A
    // reveal does not set it.
    val dirty = remember(entry?.id) { mutableStateOf(false) }
    // reveal also sets this flag, so Save is disabled while a reveal request runs as well as
    // during a save.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // New entries are always editable; saved ones follow the server's can_edit, which defaults to
    // true.
    val canEdit = entry?.canEdit ?: true

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Back closes at once when nothing was edited; otherwise it opens the discard dialog at
        // the bottom.
        TextButton(onClick = { if (dirty.value) confirmDiscard.value = true else onClose() }) { Text("Back") }
        Text(
            if (entry == null) "New password" else entry.title.ifBlank { "Password" },
            color = HexaNavy,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it; dirty.value = true },
            label = { Text("Title") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = canEdit
        )
        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it; dirty.value = true },
            label = { Text("Username or email") },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            singleLine = true,
            enabled = canEdit
        )
        // Copies the current field text, edited or not. A blank username sets "Nothing to copy."
        // in the editor's error line.
        TextButton(onClick = { copyText(clipboard, onMessage, error, username.value, "username") }) { Text("Copy username") }
        // Typing sets passwordChanged, so only a typed password goes into the save request; a
        // revealed one counts as unchanged.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it; passwordChanged.value = true; dirty.value = true },
            label = { Text("Password") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = canEdit,
            visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
            placeholder = { Text(if (entry == null) "Password" else "Hidden \u2014 tap Show, or type a new one") }
        )
        Row {
            // Three cases: hide if the password is shown, fetch it for a saved login whose field
            // is empty, otherwise unmask what was typed. A new entry never calls the server from
            // here.
            TextButton(onClick = {
                // Only an existing login with no typed password needs a server call to reveal it.
                val needsReveal = entry != null && password.value.isBlank()
                when {
                    showPassword.value -> showPassword.value = false
                    // needsReveal implies entry is non-null. The callback fills the field, unmasks
                    // it and resets passwordChanged, so the revealed value is not sent on save.
                    needsReveal -> reveal(entry, scope, api, token, saving, error) { secret ->
                        password.value = secret
                        showPassword.value = true
                        passwordChanged.value = false
                    }
                    else -> showPassword.value = true
                }
            }) { Text(if (showPassword.value) "Hide" else "Show") }
            // Copy prefers the field text. On a saved login with an empty field, it reveals the
            // password first and then copies the fetched value; on a new, empty entry it sets an
            // error.
            TextButton(onClick = {
                when {
                    // This branch tests isNotEmpty while copyText tests isBlank, so a password
                    // made only of spaces ends in the "Nothing to copy." error.
                    password.value.isNotEmpty() -> copyText(clipboard, onMessage, error, password.value, "password")
                    entry != null -> reveal(entry, scope, api, token, saving, error) { secret ->
                        password.value = secret
                        showPassword.value = true
                        passwordChanged.value = false
                        copyText(clipboard, onMessage, error, secret, "password")
                    }
                    else -> error.value = "Nothing to copy."
                }
            }) { Text("Copy password") }
        }
        OutlinedTextField(
            value = url.value,
            onValueChange = { url.value = it; dirty.value = true },
            label = { Text("Address") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = canEdit
        )
        // 0 marks an unsaved entry and is also the parsed id default, so Open and fill appears
        // only for logins with a positive id.
        val entryId = entry?.id ?: 0
        if (entryId > 0) {
            TextButton(onClick = {
                val address = url.value.trim()
                if (!address.startsWith("http://") && !address.startsWith("https://")) {
                    error.value = "Enter a full website, starting with https://"
                } else {
                    // LoginFillActivity receives the id, the trimmed username, the address and the
                    // title as extras; the password is not put in the intent. A blank title
                    // becomes "Saved login".
                    val intent = Intent(context, LoginFillActivity::class.java)
                    intent.putExtra(LoginFillActivity.EXTRA_ENTRY_ID, entryId)
                    intent.putExtra(LoginFillActivity.EXTRA_USERNAME, username.value.trim())
                    intent.putExtra(LoginFillActivity.EXTRA_URL, address)
                    intent.putExtra(LoginFillActivity.EXTRA_TITLE, title.value.ifBlank { "Saved login" })
                    context.startActivity(intent)
                }
            }) { Text("Open and fill") }
            Text(
                "Opens the site in HexaHub and fills the login after you confirm with your fingerprint, face, or PIN.",
                color = HexaMuted,
                fontSize = 13.sp
            )
        }
        // Runs the same address check, then hands the field's current, possibly unsaved address to
        // ACTION_VIEW.
        TextButton(onClick = {
            val address = url.value.trim()
            if (!address.startsWith("http://") && !address.startsWith("https://")) {
                error.value = "Enter a full website, starting with https://"
            } else {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)))
            }
        }) { Text("Open website") }
        OutlinedTextField(
            value = notes.value,
            onValueChange = { notes.value = it; dirty.value = true },
            label = { Text("Notes") },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            minLines = 3,
            enabled = canEdit
        )

        // The picker is hidden when no categories came back, and categoryId keeps its initial
        // value.
        if (categories.isNotEmpty()) {
            ExposedDropdownMenuBox(
                expanded = dropdownOpen.value,
                onExpandedChange = { if (canEdit) dropdownOpen.value = it },
                modifier = Modifier.padding(top = 8.dp)
            ) {
                // If the stored id is not in the list, the field shows the "Category" placeholder
                // while the old id stays selected.
                val selectedCategory = categories.firstOrNull { it.id == categoryId.value }
                OutlinedTextField(
                    value = selectedCategory?.name ?: "Category",
                    onValueChange = { },
                    readOnly = true,
                    enabled = canEdit,
                    label = { Text("Category") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdownOpen.value) },
                    modifier = Modifier.menuAnchor().fillMaxWidth()
                )
                ExposedDropdownMenu(expanded = dropdownOpen.value, onDismissRequest = { dropdownOpen.value = false }) {
                    categories.forEach { category ->
                        DropdownMenuItem(
                            text = { Text(category.name) },
                            onClick = { categoryId.value = category.id; dropdownOpen.value = false; dirty.value = true }
                        )
                    }
                }
            }
        }

        // Flips between the two scope strings. Any other value from the server shows as shared and
        // becomes private on the first tap.
        OutlinedButton(
            onClick = {
                if (canEdit) {
                    scopeValue.value = if (scopeValue.value == "private") "shared" else "private"
                    dirty.value = true
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        ) {
            Text(if (scopeValue.value == "private") "Private \u2014 only you" else "Shared with company")
        }
        if (error.value.isNotBlank()) Text(error.value, color = HexaClockOut, modifier = Modifier.padding(top = 8.dp))

        if (canEdit) {
            Button(
                onClick = {
                    when {
                        // Checks run before any request: a title is always required, and a
                        // password only for a new entry.
                        title.value.isBlank() -> error.value = "Title is required."
                        entry == null && password.value.isBlank() -> error.value = "Password is required."
                        else -> {
                            scope.launch {
                                saving.value = true
                                error.value = ""
                                // id 0 marks a new entry. Title, username and url are trimmed, but
                                // notes are sent exactly as typed.
                                val fields = mutableMapOf<String, Any>(
                                    "action" to "passwords_save",
                                    "token" to token,
                                    "id" to (entry?.id ?: 0),
                                    "title" to title.value.trim(),
                                    "username" to username.value.trim(),
                                    "url" to url.value.trim(),
                                    "notes" to notes.value,
                                    "category_id" to categoryId.value,
                                    "scope" to scopeValue.value
                                )
                                // With passwordChanged false, the request has no password key at
                                // all, so a revealed but untouched password is never sent back.
                                if (passwordChanged.value) fields["password"] = password.value
                                val response = api.post(fields)
                                // Reset before the result is handled, so Save becomes usable again
                                // after a failure.
                                saving.value = false
                                if (!response.success) {
                                    error.value = response.message
                                } else {
                                    onMessage(response.message)
                                    // onSaved closes the editor and reloads, so the server's
                                    // message goes up through onMessage to show on the list view.
                                    onSaved()
                                }
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(52.dp),
                enabled = !saving.value,
                colors = ButtonDefaults.buttonColors(containerColor = HexaTeal)
            ) { Text(if (saving.value) "Saving\u2026" else "Save") }
        }

        // Delete appears only for saved, editable entries, and it opens a confirmation dialog
        // first.
        if (entry != null && canEdit) {
            OutlinedButton(
                onClick = { confirmDelete.value = true },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 24.dp)
            ) { Text("Delete") }
        }
    }

    // The dialogs sit outside the Column, so they overlay the scrolled form.
    if (confirmDelete.value && entry != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete this password?") },
            text = { Text("It is removed for everyone who can see it. This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    scope.launch {
                        // The dialog closes before the request. On success, onSaved closes the
                        // editor and reloads the list; on failure, the message shows in the
                        // editor's error line.
                        val response = api.post(mapOf("action" to "passwords_delete", "token" to token, "id" to entry.id))
                        if (response.success) {
                            onMessage(response.message)
                            onSaved()
                        } else {
                            error.value = response.message
                        }
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } }
        )
    }

    // Discard only calls onClose. Nothing is sent, and reopening the entry starts again from its
    // stored values.
    if (confirmDiscard.value) {
        AlertDialog(
            onDismissRequest = { confirmDiscard.value = false },
            title = { Text("Discard changes?") },
            text = { Text("Your edits will be lost.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDiscard.value = false
                    onClose()
                }) { Text("Discard") }
            },
            dismissButton = { TextButton(onClick = { confirmDiscard.value = false }) { Text("Keep editing") } }
        )
    }
}

/**
 * Used by both copy buttons. A blank value sets the editor's own error instead of posting a
 * message.
 */
private fun copyText(
    clipboard: ClipboardManager,
    onMessage: (String) -> Unit,
    error: MutableState<String>,
    value: String,
    label: String
) {
    if (value.isBlank()) {
        error.value = "Nothing to copy."
        return
    }
    clipboard.setText(AnnotatedString(value))
    // The message goes up through onMessage, so it is shown in the list view's message line once
    // the editor closes.
    onMessage("Copied $label")
}

/** The step after a reveal for Copy password: show it, keep it unchanged, copy it (PasswordEditorValueChanged). */
@Suppress("UNCHECKED_CAST")
fun showAndCopyRevealedPassword(
    password: MutableState<*>,
    showPassword: MutableState<*>,
    passwordChanged: MutableState<*>,
    clipboard: ClipboardManager,
    onMessage: (String) -> Unit,
    error: MutableState<*>,
    secret: String,
) {
    (password as MutableState<String>).value = secret
    (showPassword as MutableState<Boolean>).value = true
    (passwordChanged as MutableState<Boolean>).value = false
    // Same order as the inline Copy password callback: fill, unmask, mark unchanged, then copy.
    // The casts are unchecked, so callers must pass String states for password and error and
    // Boolean states for the two flags.
    copyText(clipboard, onMessage, error as MutableState<String>, secret, "password")
}

/**
 * Posts passwords_reveal for the entry and passes the returned password to onRevealed on success.
 * A failure sets error and skips the callback, and a null entry returns before anything is
 * launched.
 */
private fun reveal(
    entry: VaultEntry?,
    scope: CoroutineScope,
    api: ClockApi,
    token: String,
    saving: MutableState<Boolean>,
    error: MutableState<String>,
    onRevealed: (String) -> Unit
) {
    if (entry == null) return
    scope.launch {
        // Acts as the shared busy flag, keeping Save disabled while the request runs.
        saving.value = true
        val response = api.post(mapOf("action" to "passwords_reveal", "token" to token, "id" to entry.id))
        saving.value = false
        if (!response.success) {
            error.value = response.message
            return@launch
        }
        // A missing password field gives an empty string, which the callers still put in the field
        // and show.
        onRevealed(response.data.optString("password"))
    }
}
