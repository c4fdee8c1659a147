/*
 * Compare value with the server's memberType, never the enum's ordinal.
 */
package app.im.chat

/** A chat room member's role as the server sends it in memberType; 0 means not set. */
enum class MemberType(val value: Int) {
    MEMBER(1),
    ADMIN(2)
}
