/*
 * Three routes with no values; code that uses them compares the constants.
 */
package app.constants

/** Where a voice room's sound goes: a wired headset, a bluetooth headset, or the phone itself. */
enum class AudioRoute {
    EARPHONE, BLUETOOTH, DEFAULT
}
