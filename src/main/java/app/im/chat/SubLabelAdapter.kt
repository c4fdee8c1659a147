/*
 * Callbacks the sticker panel's owner implements; every kind of sticker arrives as BaseSticker.
 */
package app.im.chat

import me.zennerel.im.model.BaseSticker

/** Receives the sticker panel's actions: a picked sticker, delete and send. */
interface SubLabelAdapter {
    fun onStickerSelected(sticker: BaseSticker)
    fun onDeleteClick()
    fun onSendClick()
}
