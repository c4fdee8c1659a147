/*
 * Callbacks the chat screen implements for the panel's two buttons.
 */
package app.im.chat

/** Receives the multi-content panel's actions: pick images, send a red envelope. */
interface ChatActionListener {
    fun onAlbumClick()
    fun onRedEnvelopeClick()
}
