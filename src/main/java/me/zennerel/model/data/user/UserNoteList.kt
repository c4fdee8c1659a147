/*
 * Wraps notes; each one pairs a user id with a remark name.
 */
package me.zennerel.model.data.user

/** The notes (remark names) I gave my friends. */
data class UserNoteList(var notes: List<UserNote>? = null) {
    data class UserNote(var userId: Int = 0, var note: String? = null)
}
