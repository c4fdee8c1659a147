/*
 * Kinds of call activity tracked by CallState; IDLE means none.
 */
package app.call.common

enum class CallBusiness {
    IDLE,
    CALL,
    ANONYCALL,
    LIVE_OWNER,
    LIVE_GUEST,
    LARK_TEAM,
    LARK_ROOM,
}
