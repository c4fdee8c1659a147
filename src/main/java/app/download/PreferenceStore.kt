/*
 * Resolves a caller's context, opens the app-wide or per-user SharedPreferences file, and reads or
 * writes one key typed by the value given. Every public getter ends in read and every setter in
 * write; the many named variants only choose the file (with or without userId) and the type.
 * Writes are queued with apply, so they are visible in memory at once and reach disk later.
 */
package app.download

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import androidx.fragment.app.Fragment
import app.call.common.AppConfig
import app.call.common.AppState
import java.lang.ref.Reference

/**
 * Key-value settings in SharedPreferences: the app-wide file ([AppConfig.SP_NAME_APP]) and one
 * file per user ([AppConfig.SP_NAME_USER] + "_" + userId) for the user-scoped variants (those
 * taking a userId before the key).
 *
 * The context argument may be a Context, a View, a Fragment, a reference to one of them, or
 * anything else (a presenter's view); then the application context is used.
 */
object PreferenceStore {

    // Callers reach the store through several names; all are this one object.
    val store: PreferenceStore get() = this
    val instance: PreferenceStore get() = this
    val DEFAULT: PreferenceStore get() = this
    val preferences: PreferenceStore get() = this

    /**
     * A Reference is unwrapped and resolved again. A cleared reference, or a Fragment without a
     * context, falls back to AppState.context.
     */
    @JvmStatic
    fun contextOf(any: Any?): Context = when (any) {
        is Context -> any
        is View -> any.context
        is Fragment -> any.context ?: AppState.context
        is Reference<*> -> contextOf(any.get())
        else -> AppState.context
    }

    private fun prefs(context: Any?, userId: Any? = null): SharedPreferences {
        val name = if (userId == null) AppConfig.SP_NAME_APP else AppConfig.SP_NAME_USER + "_" + userId
        // Only the resolved context's application context is used, so a screen, a view or a
        // fragment all reach the same files.
        return contextOf(context).applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> read(p: SharedPreferences, key: String, def: T): T {
        // A missing key returns def without calling a typed getter.
        if (!p.contains(key)) return def
        return try {
            // The type of def picks the getter: def 0 reads an Int, so a value stored as a Long
            // makes getInt throw and the catch returns def. A null default, or one of another
            // type, gets the stored value back as it is, with no type check.
            when (def) {
                is String -> p.getString(key, def) as T
                is Int -> p.getInt(key, def) as T
                is Long -> p.getLong(key, def) as T
                is Boolean -> p.getBoolean(key, def) as T
                is Float -> p.getFloat(key, def) as T
                else -> (p.all[key] ?: def) as T
            }
        } catch (e: ClassCastException) {
            // stored under another type
            def
        }
    }

    private fun write(p: SharedPreferences, key: String, value: Any?) {
        val e = p.edit()
        // Null removes the key. Other types are stored as their toString text, for example a
        // Double 1.5 as "1.5", so read them back with a String default.
        when (value) {
            null -> e.remove(key)
            is String -> e.putString(key, value)
            is Int -> e.putInt(key, value)
            is Long -> e.putLong(key, value)
            is Boolean -> e.putBoolean(key, value)
            is Float -> e.putFloat(key, value)
            else -> e.putString(key, value.toString())
        }
        e.apply()
    }

    // App-wide values

    @JvmStatic fun <T> get(context: Any?, key: String, def: T): T = read(prefs(context), key, def)
    @JvmStatic fun put(context: Any?, key: String, value: Any?) = write(prefs(context), key, value)

    /**
     * Named variants; each calls get or put with the same arguments, and T follows def, so a false
     * default returns a Boolean.
     */
    @JvmStatic fun <T> getPreferenceValue(context: Any?, key: String, def: T): T = get(context, key, def)
    @JvmStatic fun getString(context: Any?, key: String, def: String): String = get(context, key, def)
    @JvmStatic fun getInt(context: Any?, key: String, def: Int): Int = get(context, key, def)
    @JvmStatic fun getLong(context: Any?, key: String, def: Long): Long = get(context, key, def)
    @JvmStatic fun getBoolean(context: Any?, key: String, def: Boolean): Boolean = get(context, key, def)
    @JvmStatic fun putString(context: Any?, key: String, value: String?) = put(context, key, value)
    @JvmStatic fun putInt(context: Any?, key: String, value: Int) = put(context, key, value)
    @JvmStatic fun putLong(context: Any?, key: String, value: Long) = put(context, key, value)
    @JvmStatic fun putBoolean(context: Any?, key: String, value: Boolean) = put(context, key, value)
    @JvmStatic fun setBoolean(context: Any?, key: String, value: Boolean) = put(context, key, value)

    // Values of one user

    @JvmStatic fun <T> get(context: Any?, userId: Any?, key: String, def: T): T =
            read(prefs(context, userId.toString()), key, def)
    /**
     * userId is turned to text and names that user's own file, SP_NAME_USER + "_" + the text.
     */
    @JvmStatic fun put(context: Any?, userId: Any?, key: String, value: Any?) =
            write(prefs(context, userId.toString()), key, value)

    /**
     * These use the same user file as get and put.
     */
    @JvmStatic fun <T> load(context: Any?, userId: Any?, key: String, def: T): T = get(context, userId, key, def)
    @JvmStatic fun save(context: Any?, userId: Any?, key: String, value: Any?) = put(context, userId, key, value)
    @JvmStatic fun getString(context: Any?, userId: Any?, key: String, def: String): String = get(context, userId, key, def)
    @JvmStatic fun getInt(context: Any?, userId: Any?, key: String, def: Int): Int = get(context, userId, key, def)
    @JvmStatic fun getBoolean(context: Any?, userId: Any?, key: String, def: Boolean): Boolean = get(context, userId, key, def)
    @JvmStatic fun putString(context: Any?, userId: Any?, key: String, value: String?) = put(context, userId, key, value)
    @JvmStatic fun putBoolean(context: Any?, userId: Any?, key: String, value: Boolean) = put(context, userId, key, value)
    @JvmStatic fun putUserString(context: Any?, userId: Any?, key: String, value: String?) = put(context, userId, key, value)
    @JvmStatic fun putUserBoolean(context: Any?, userId: Any?, key: String, value: Boolean) = put(context, userId, key, value)
}
