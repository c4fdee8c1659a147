package app.call.common

/**
 * Names as the signed-in user sees them: a friend's note (备注) when one is set, else the user's
 * own name. The notes live in the session.
 */
object NameFormatter {

    /** The session the names are formatted for. */
    val UserSession get() = app.call.common.UserSession

    fun getDisplayName(userId: Int, name: String?): String = UserSession.formatName(userId, name)

    fun formatName(userId: Int, name: String?): String = getDisplayName(userId, name)

    fun formatUserName(userId: Int, name: String?): String = getDisplayName(userId, name)

    fun resolveName(userId: Int, name: String?): String = getDisplayName(userId, name)
}
