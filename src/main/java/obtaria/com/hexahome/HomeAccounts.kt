/*
 * Keeps the accounts signed in on this phone as one JSON array string in private shared
 * preferences, along with the user id of the active account. Every read goes through list(), which
 * parses that string and keeps only entries with both a user id and a token. save() and remove()
 * read that list, change it, write the whole array back, then update the active id. active() falls
 * back to the first stored account when the saved id matches none.
 */
package obtaria.com.hexahome

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every account signed in on this phone, stored as a JSON array in shared preferences,
 * together with the id of the active one.
 */
object HomeAccounts {
    private const val PREFS = "hexahome_accounts"
    private const val KEY = "accounts"
    private const val ACTIVE = "active_id"

    data class Account(
        val userId: String,
        val name: String,
        val email: String,
        val company: String,
        val role: String,
        val token: String,
    ) {
        fun label(): String {
            val who = name.ifBlank { email.ifBlank { "Account" } }
            val org = company.ifBlank { role }
            return if (org.isBlank()) who else "$who · $org"
        }
    }

    fun list(context: Context): List<Account> {
        val raw = prefs(context).getString(KEY, "") ?: ""
        if (raw.isBlank()) return emptyList()
        // Stored text that is not a valid JSON array gives an empty list rather than an exception.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val uid = o.optString("user_id")
                val token = o.optString("token")
                // Entries missing a user id or token are skipped, so every returned Account has
                // both.
                if (uid.isBlank() || token.isBlank()) return@mapNotNull null
                Account(uid, o.optString("name"), o.optString("email"), o.optString("company"), o.optString("role"), token)
            }
        } catch (_: Exception) { emptyList() }
    }

    fun active(context: Context): Account? {
        val id = prefs(context).getString(ACTIVE, "") ?: ""
        val all = list(context)
        // If the active id is blank or no longer stored, the first account is used; with no
        // accounts the result is null.
        return all.firstOrNull { it.userId == id } ?: all.firstOrNull()
    }

    fun save(context: Context, account: Account) {
        if (account.userId.isBlank() || account.token.isBlank()) return
        // The saved account goes first and replaces any stored entry with the same user id, so ids
        // stay unique.
        val merged = listOf(account) + list(context).filter { it.userId != account.userId }
        write(context, merged)
        prefs(context).edit().putString(ACTIVE, account.userId).apply()
    }

    fun setActive(context: Context, userId: String) {
        prefs(context).edit().putString(ACTIVE, userId).apply()
    }

    fun remove(context: Context, userId: String) {
        if (userId.isBlank()) return
        val remaining = list(context).filter { it.userId != userId }
        write(context, remaining)
        val current = prefs(context).getString(ACTIVE, "") ?: ""
        if (current == userId) {
            // When the active account is removed, the first remaining account becomes active, or
            // the id is set to "" if none remain.
            prefs(context).edit().putString(ACTIVE, remaining.firstOrNull()?.userId ?: "").apply()
        }
    }

    /** Drop the stored account that holds this token. */
    fun removeToken(context: Context, token: String) {
        // Only the first account holding this token is removed; an unknown token changes nothing.
        val acct = list(context).firstOrNull { it.token == token } ?: return
        remove(context, acct.userId)
    }

    private fun write(context: Context, accounts: List<Account>) {
        val arr = JSONArray()
        accounts.forEach { a ->
            arr.put(JSONObject()
                .put("user_id", a.userId).put("name", a.name).put("email", a.email)
                .put("company", a.company).put("role", a.role).put("token", a.token))
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
