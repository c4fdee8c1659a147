/*
 * Reordering these constants changes the scene numbers sent with the reply.
 */
package app.constants

/**
 * Where the user is when an incoming call is turned away; sent by ordinal with the busy reply
 * (CountdownTimer.LocalDataManager.sendMessage).
 */
enum class RecordScene {
    NONE,
    MANUAL,
    CALL,
    LIVE,
    LARK
}
