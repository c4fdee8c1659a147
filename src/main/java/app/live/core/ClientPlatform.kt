/*
 * Maps the two client kinds, app and web, to codes 0 and 1.
 */
package app.live.core

enum class ClientPlatform(val value: Int) {
    APP(0),
    WEB(1);
}
