/*
 * Both chat adapters compare customInt with OPENED; any other value reads as unopened.
 */
package app.im.chat

/** States kept in a red envelope message's customInt. */
enum class CustomMessageStatus(val value: Int) {
    UNOPENED(0),
    OPENED(1)
}
