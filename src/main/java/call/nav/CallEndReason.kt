/*
 * Lists the reasons a call can end, beyond the default value.
 */
package call.nav

enum class CallEndReason {
    DEFAULT,
    UNCONNECTED,
    CALL_END,
    CALL_TIMEOUT,
    SYSTEM_INTERRUPT
}
