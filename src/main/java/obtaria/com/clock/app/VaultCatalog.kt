package obtaria.com.clock.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.autofill.AutofillManager
import org.json.JSONArray
import org.json.JSONObject

/** The saved logins kept on the phone for the autofill service, and its setting. */
object VaultCatalog {
    private const val PREFS = "hexa_vault"

    /** True when this app is the phone's autofill service. */
    fun autofillEnabled(context: Context): Boolean =
        context.getSystemService(AutofillManager::class.java)?.autofillServiceComponentName?.packageName == context.packageName

    /** Asks the phone to make this app its autofill service; false when that screen cannot open. */
    fun requestAutofill(context: Context): Boolean = runCatching {
        context.startActivity(Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, Uri.parse("package:" + context.packageName)))
    }.isSuccess

    fun save(context: Context, logins: List<VaultLogin>) {
        val rows = JSONArray()
        logins.forEach { rows.put(JSONObject().put("id", it.id).put("title", it.title).put("username", it.username).put("url", it.url)) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("logins", rows.toString()).apply()
    }

    /** The logins saved for this site or for a site it is part of (login.example.com takes example.com's). */
    fun loginsFor(context: Context, site: String): List<VaultLogin> {
        val host = site.lowercase().removePrefix("www.")
        if (host.isBlank()) return emptyList()
        val rows = JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("logins", null) ?: "[]")
        return (0 until rows.length()).map { rows.getJSONObject(it) }
            .map { VaultLogin(it.optInt("id"), it.optString("title"), it.optString("username"), it.optString("url")) }
            .filter { hostOf(it.url).let { saved -> saved.isNotBlank() && (host == saved || host.endsWith(".$saved")) } }
    }

    /** The host of a web address, lower case and without "www."; "" for text without a scheme. */
    fun hostOf(url: String): String = Uri.parse(url.trim()).host?.lowercase()?.removePrefix("www.").orEmpty()
}
