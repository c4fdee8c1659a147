package app.call.common

import android.util.SparseArray
import app.cache.user.ContactRepository

/**
 * Names as the signed-in user sees them: a friend's note (备注) when one is set, else the user's
 * own name. The notes are read from the contact cache once, on the first name asked for, and kept
 * here; until they have arrived the plain name is given.
 */
object NameFormatter {
    private val notes = SparseArray<String>()
    private var notesRequested = false

    /** The session the names are formatted for. */
    val UserSession get() = app.call.common.UserSession

    fun getDisplayName(userId: Int, name: String?): String {
        if (!notesRequested) {
            notesRequested = true
            ContactRepository.fillNotes(notes).subscribe({}, { notesRequested = false })
        }
        val note = synchronized(notes) { notes[userId] }
        return if (!note.isNullOrEmpty()) note else name ?: ""
    }

    fun formatName(userId: Int, name: String?): String = getDisplayName(userId, name)

    fun formatUserName(userId: Int, name: String?): String = getDisplayName(userId, name)

    fun resolveName(userId: Int, name: String?): String = getDisplayName(userId, name)

}
