/*
 * Offers Android autofill for login forms. For each fill request it scans the newest view
 * structure, picks the username, password and focused fields plus the site's domain, and builds
 * one authentication-locked dataset for each saved login of that domain. parseLogin walks every
 * window's view tree depth first and passes the domain from parent to child. The is* heuristics
 * classify each field from autofill hints, input type, HTML attributes and hint or id text. Each
 * offer's PendingIntent carries the entry and field ids, and the same ids go to AutofillHandoff
 * before the dataset is built.
 */
package obtaria.com.clock.app

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Intent
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.autofill.AutofillId
import android.widget.RemoteViews

/**
 * Package names whose visible text, such as an address bar, may be read as the current site when
 * no web domain is reported.
 */
private val BROWSERS = setOf(
    "com.android.chrome", "com.chrome.beta", "com.chrome.dev",
    "com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.beta",
    "org.mozilla.firefox", "org.mozilla.firefox_beta", "com.microsoft.emmx",
    "com.brave.browser", "com.opera.browser", "com.opera.mini.native",
    "com.duckduckgo.mobile.android"
)

/**
 * The phone's autofill service: in another app's login form it offers the logins saved for that
 * site. Each offer is locked: choosing it opens AutofillUnlockActivity, which asks for the phone's
 * unlock, fetches the password and hands back the filled dataset.
 */
class HexaAutofillService : AutofillService() {
    override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
        // Only the newest fill context is parsed; with no context or no offers, onSuccess(null)
        // tells the framework there is nothing to fill.
        callback.onSuccess(request.fillContexts.lastOrNull()?.structure?.let { offers(it) })
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) = callback.onSuccess()

    internal fun offers(structure: AssistStructure): FillResponse? {
        val login = parseLogin(structure)
        // distinct is needed because the focused field is usually also the username or password
        // field; with focus on the password this yields two ids, not three.
        val fields = listOfNotNull(login.usernameId, login.passwordId, login.focusedId).distinct()
        val saved = VaultCatalog.loginsFor(this, login.domain)
        // With no fillable field or no saved login for the domain (including a blank domain), no
        // response is shown.
        if (fields.isEmpty() || saved.isEmpty()) return null
        val response = FillResponse.Builder()
        for (entry in saved) {
            AutofillHandoff.remember(entry.id, login.usernameId, login.passwordId, login.focusedId)
            val unlock = Intent(this, AutofillUnlockActivity::class.java)
                .putExtra(AutofillUnlockActivity.EXTRA_ENTRY_ID, entry.id)
                .putExtra(AutofillUnlockActivity.EXTRA_USERNAME, entry.username)
                .putExtra(AutofillUnlockActivity.EXTRA_USERNAME_ID, login.usernameId)
                .putExtra(AutofillUnlockActivity.EXTRA_PASSWORD_ID, login.passwordId)
                .putExtra(AutofillUnlockActivity.EXTRA_FOCUSED_ID, login.focusedId)
            // entry.id as request code keeps one PendingIntent per entry; with a shared code,
            // FLAG_UPDATE_CURRENT would give every dataset the last entry's extras. It is mutable
            // so the framework can add its own extras on launch.
            val sender = PendingIntent.getActivity(
                this, entry.id, unlock, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            ).intentSender
            val presentation = RemoteViews(packageName, R.layout.autofill_item).apply {
                setTextViewText(R.id.autofill_title, entry.title)
                setTextViewText(R.id.autofill_subtitle, entry.username.ifBlank { "Locked" })
            }
            val dataset = Dataset.Builder(presentation)
            // Null values mark which fields the dataset covers; the real values come back only
            // after authentication.
            fields.forEach { dataset.setValue(it, null) }
            response.addDataset(dataset.setAuthentication(sender).build())
        }
        return response.build()
    }
}

// -- Heuristiken ------------------------------------------------------------

internal fun isBrowser(packageName: String?): Boolean = packageName in BROWSERS

internal fun parseLogin(structure: AssistStructure): ParsedLogin {
    var domain = ""
    var username: AutofillId? = null
    var password: AutofillId? = null
    var newPassword: AutofillId? = null
    var plainText: AutofillId? = null
    var focusedId: AutofillId? = null
    val readDomainFromText = isBrowser(structure.activityComponent?.packageName)

    fun walk(node: AssistStructure.ViewNode, parentDomain: String) {
        // A node without its own web domain inherits its parent's, so fields inside a web page
        // keep the page's site.
        val webDomain = node.webDomain?.takeIf { it.isNotBlank() } ?: parentDomain
        var host = VaultCatalog.hostOf(webDomain)
        if (host.isBlank()) {
            host = webDomain.lowercase().removePrefix("www.")
                .takeIf { it.contains('.') && !it.contains(' ') } ?: ""
        }
        // Once a password field is found, its site stays: a later frame from another site doesn't take it.
        if (host.isNotBlank() && password == null && newPassword == null) domain = host
        // Only in known browsers, and only while no domain is known, the node's text or content
        // description is tried as a URL.
        if (domain.isBlank() && readDomainFromText) {
            // Adresszeile o.ae. eines Browsers als Quelle fuer die Domain
            var fromText = hostFromText(node.text?.toString())
            if (fromText.isBlank()) fromText = hostFromText(node.contentDescription?.toString())
            if (fromText.isNotBlank()) domain = fromText
        }
        // Children get this node's own host if it has one, otherwise the domain found so far.
        val childDomain = if (host.isBlank()) domain else host

        val id = node.autofillId
        // WebView container nodes are not classified themselves, but the loop below still walks
        // their children.
        if (id != null && !(node.className ?: "").contains("WebView", ignoreCase = true)) {
            val isFocused = node.isFocused
            // The checks run in priority order, so a node counts as at most one kind. For each
            // kind the first match is kept unless a later match is focused.
            if (isCurrentPassword(node)) {
                if (password == null || isFocused) password = id
                if (isFocused) focusedId = id
                // A current-password field pins the domain to its own site, overriding
                // text-derived guesses.
                if (childDomain.isNotBlank()) domain = childDomain
            } else if (isNewPassword(node)) {
                if (newPassword == null || isFocused) newPassword = id
                if (isFocused) focusedId = id
            } else if (isUsername(node)) {
                if (username == null || isFocused) username = id
                if (isFocused) focusedId = id
            } else if (isPlainText(node)) {
                // Textfeld vor dem Passwort gilt als Benutzername-Kandidat
                if (password == null) plainText = id
                if (isFocused) {
                    plainText = id
                    focusedId = id
                }
            }
        }
        for (i in 0 until node.childCount) {
            walk(node.getChildAt(i), childDomain)
        }
    }

    for (i in 0 until structure.windowNodeCount) {
        walk(structure.getWindowNodeAt(i).rootViewNode, "")
    }
    // Plain text stands in for a missing username, and a new-password field stands in for a
    // missing current one.
    return ParsedLogin(username ?: plainText, password ?: newPassword, focusedId, domain)
}

private fun isNewPassword(node: AssistStructure.ViewNode): Boolean {
    // Hints are lowercased, so "newPassword" matches here.
    hintsOf(node).forEach { h ->
        if (h.contains("new") && h.contains("password")) return true
    }
    htmlAttrs(node).forEach { (k, v) ->
        if (k == "autocomplete" || k == "name" || k == "id") {
            if (v.contains("new-password") || v.contains("new_password")) return true
        }
    }
    return false
}

private fun isCurrentPassword(node: AssistStructure.ViewNode): Boolean {
    // Excluding new-password fields first keeps a hint like "newpassword" from matching the
    // "password" test below.
    if (isNewPassword(node)) return false
    hintsOf(node).forEach { h -> if (h.contains("password")) return true }
    // The variation bits separate password input types from other text types within the same input
    // class.
    val variation = node.inputType and InputType.TYPE_MASK_VARIATION
    if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
        variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
        variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    ) return true
    htmlAttrs(node).forEach { (k, v) ->
        val hit = when (k) {
            "autocomplete" -> v == "current-password" || v == "password"
            "type" -> v == "password"
            "id", "name" -> v == "password" || v == "pass" || v == "passwd" || v.contains("password")
            else -> false
        }
        if (hit) return true
    }
    val t = extraText(node)
    // Last fallback on hint, id and description text, for example "password pwd"; any "new" in it
    // rejects the field.
    return t.contains("password") && !t.contains("new")
}

private fun isUsername(node: AssistStructure.ViewNode): Boolean {
    // "login" must be the whole hint, whereas "username" and "email" may be part of one.
    hintsOf(node).forEach { h ->
        if (h.contains("username") || h.contains("email") || h == "login") return true
    }
    val variation = node.inputType and InputType.TYPE_MASK_VARIATION
    if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
        variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
    ) return true
    htmlAttrs(node).forEach { (k, v) ->
        val hit = when (k) {
            "type" -> v == "email"
            "autocomplete" -> v == "username" || v == "email" || v == "emailaddress"
            "id", "name" -> v == "username" || v == "email" || v == "login" ||
                v == "user" || v.contains("email") || v.contains("user")
            else -> false
        }
        if (hit) return true
    }
    val t = extraText(node)
    return t.contains("username") || t.contains("e-mail") || t.contains("email") || t.contains("login")
}

/** Einfaches Textfeld ohne eindeutige Typ-Info (z.B. im WebView): letzter Fallback. */
private fun isPlainText(node: AssistStructure.ViewNode): Boolean {
    val type = node.inputType
    val cls = type and InputType.TYPE_MASK_CLASS
    // Numeric, phone and date classes are never plain text.
    if (cls != InputType.TYPE_CLASS_TEXT && cls != 0) return false
    if (cls == 0) {
        // WebView meldet oft inputType=0 — Typ nur aus HTML moeglich
        htmlAttrs(node).forEach { (k, v) ->
            if (k == "type" && (v == "text" || v == "email")) return true
        }
        return false
    }
    val variation = type and InputType.TYPE_MASK_VARIATION
    // TYPE_NULL equals the normal text variation, so ordinary text fields count alongside email,
    // person-name and web-edit fields.
    return variation == InputType.TYPE_NULL ||
        variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
        variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ||
        variation == InputType.TYPE_TEXT_VARIATION_PERSON_NAME ||
        variation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
}

private fun extraText(node: AssistStructure.ViewNode): String {
    // Joins the present values with spaces and lowercases them for substring tests.
    return listOf(
        node.hint, node.idEntry, node.contentDescription?.toString()
    ).filterNotNull().joinToString(" ").lowercase()
}

/** Liest einen Host aus sichtbarem Text (z.B. URL-Leiste), sonst "". */
private fun hostFromText(raw: String?): String {
    var s = raw?.trim() ?: ""
    // Text with spaces, such as a search prompt, or longer than 200 characters is rejected
    // outright.
    if (s.isEmpty() || s.length > 200 || s.contains(' ')) return ""
    if (!s.startsWith("http://") && !s.startsWith("https://")) {
        if (!s.startsWith("www.") && !s.contains('.')) return ""
        // A scheme is added so hostOf can parse "example.com/login" like a URL.
        s = "https://$s"
    }
    val host = VaultCatalog.hostOf(s)
    val tld = host.substringAfterLast('.', "")
    if (host.isBlank() || !host.contains('.') || tld.length < 2) return ""
    return if (tld.all { it.isLetter() }) host else ""
}

private fun hintsOf(node: AssistStructure.ViewNode): List<String> =
    node.autofillHints?.map { it.lowercase() } ?: emptyList()

private fun htmlAttrs(node: AssistStructure.ViewNode): List<Pair<String, String>> {
    val out = mutableListOf<Pair<String, String>>()
    val info = node.htmlInfo ?: return out
    val attrs = info.attributes ?: return out
    for (i in 0 until attrs.size) {
        val p = attrs[i]
        val k = p.first?.lowercase() ?: ""
        val v = p.second?.lowercase() ?: ""
        // Null keys or values become "" and are dropped, so callers see only non-blank, lowercased
        // pairs.
        if (k.isNotBlank() && v.isNotBlank()) out.add(k to v)
    }
    return out
}
