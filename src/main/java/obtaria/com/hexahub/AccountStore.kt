/*
 * Keeps the signed-in accounts as one JSON array string in private shared preferences. list parses
 * that string, while save and remove read the current list, change it and hand it to write. Each
 * change rewrites the whole array, and the most recently saved account is first.
 */
package obtaria.com.hexahub

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object AccountStore {
    data class Account(val userId: String, val token: String, val name: String, val email: String, val company: String, val logo: String, val hexaLogo: String) {
        fun label(): String {
            // Falls back from name to email to the literal "Account". For example, blank name,
            // email "a@b" and company "X" gives "a@b · X".
            val base = name.ifBlank { email.ifBlank { "Account" } }
            return if (company.isBlank()) base else "$base · $company"
        }
        fun toJson() = JSONObject().put("user_id", userId).put("token", token).put("name", name).put("email", email).put("company", company).put("logo", logo).put("hexa_logo", hexaLogo)
    }
    private const val PREFS = "hexa_accounts"; private const val KEY = "accounts"
    fun list(context: Context): List<Account> {
        val text = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
        if (text.isBlank()) return emptyList()
        // Entries that are not objects, or that lack a user_id or token, are skipped. Any parse
        // failure yields an empty list, so the next save overwrites the stored text.
        return try { val arr = JSONArray(text); buildList { for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; val id = o.optString("user_id"); val token = o.optString("token"); if (id.isNotBlank() && token.isNotBlank()) add(Account(id, token, o.optString("name"), o.optString("email"), o.optString("company"), o.optString("logo"), o.optString("hexa_logo"))) } } } catch (_: Exception) { emptyList() }
    }
    /**
     * An account with a blank id or token is never stored. Any earlier entry with the same userId
     * is dropped and the new one is put at the front.
     */
    fun save(context: Context, account: Account) { if (account.userId.isBlank() || account.token.isBlank()) return; write(context, listOf(account) + list(context).filterNot { it.userId == account.userId }) }
    fun remove(context: Context, userId: String) { if (userId.isBlank()) return; write(context, list(context).filterNot { it.userId == userId }) }
    private fun write(context: Context, accounts: List<Account>) { val arr = JSONArray(); accounts.forEach { arr.put(it.toJson()) }; context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply() }
}
