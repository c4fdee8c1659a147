/*
 * Keeps the user id and access token in preferences, read afresh on each access, plus an in-memory
 * cache of friend notes and a lazily created NotificationSettings. Setting a different user id
 * drops the previous account's notes and settings, stores the new id, then reloads notes
 * asynchronously from ContactRepository. Until that finishes, getRemark returns null and
 * formatName falls back to the given name.
 */
package app.call.common

import android.util.SparseArray
import app.cache.user.AccountCache
import app.cache.user.ContactRepository
import app.download.PreferenceStore
import me.zennerel.model.data.setting.NotificationSettings

/**
 * The signed-in account: its user id and access token ("<token_type> <access_token>", sent with
 * every API request), kept in the app's preferences so a later start is still signed in; the
 * notes (remark names) given to friends, and the account's notification settings.
 */
object UserSession {

    private const val KEY_USER_ID = "session_user_id"
    private const val KEY_ACCESS_TOKEN = "session_access_token"

    /**
     * The JvmName annotations keep the property's accessors from clashing on the JVM with the
     * explicit getUserId and setUserId below, which Java callers use.
     */
    @get:JvmName("userIdValue")
    @set:JvmName("userIdAssign")
    var userId: Int
        get() = PreferenceStore.getInt(AppState.context, KEY_USER_ID, 0)
        set(value) {
            // Compares with the stored id before writing. Setting 42 again keeps the notes and
            // settings, while switching from 42 to 57 drops 42's notes so they never show as 57's.
            if (value != userId) {
                notes.clear()
                settings = null
            }
            PreferenceStore.putInt(AppState.context, KEY_USER_ID, value)
            // Runs on every set, even for the same id; loadNotes only adds and overwrites entries,
            // so nothing already cached is removed.
            loadNotes()
        }

    /**
     * Keyed by friend user id. Reads and the loadNotes merge hold its lock, since the merge runs
     * in an Rx callback.
     */
    private val notes = SparseArray<String>()
    private var settings: NotificationSettings? = null

    @JvmStatic
    fun getUserId(): Int = userId

    @JvmStatic
    fun setUserId(userId: Int) {
        this.userId = userId
    }

    @JvmStatic
    fun getAccessToken(): String = PreferenceStore.getString(AppState.context, KEY_ACCESS_TOKEN, "")

    @JvmStatic
    fun setAccessToken(token: String?) {
        // A null token is stored as an empty string, so getAccessToken returns "" rather than
        // null.
        PreferenceStore.putString(AppState.context, KEY_ACCESS_TOKEN, token ?: "")
    }

    /** Sets the account's login state in the account cache (1 signed in, 0 signed out). */
    @JvmStatic
    fun setLoginState(state: Int) {
        AccountCache.setLoginState(userId, state).subscribe({}, { it.printStackTrace() })
    }

    /** Reads the friends' notes from the contact cache into memory. */
    @JvmStatic
    fun loadNotes() {
        // Filled in a separate array first and merged under the lock only on success. A failure
        // just prints the stack trace and leaves the cache as it is.
        val loaded = SparseArray<String>()
        ContactRepository.fillNotes(loaded).subscribe({
            synchronized(notes) {
                for (i in 0 until loaded.size()) {
                    notes.put(loaded.keyAt(i), loaded.valueAt(i))
                }
            }
        }, { it.printStackTrace() })
    }

    /** The note given to this user, or null. */
    @JvmStatic
    fun getRemark(userId: Int): String? = synchronized(notes) { notes.get(userId) }

    /** The note given to this user when there is one, else [name]. */
    @JvmStatic
    fun formatName(userId: Int, name: String?): String = getRemark(userId) ?: name ?: ""

    /** The account's notification settings, as the settings screen last read them. */
    @JvmStatic
    fun getSettings(): NotificationSettings = settings ?: NotificationSettings().also { settings = it }
}
