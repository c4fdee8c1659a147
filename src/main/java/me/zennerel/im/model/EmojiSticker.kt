package me.zennerel.im.model

/** An emoji inserted into the text as its code. */
class EmojiSticker(resId: Int, regular: String) : BaseSticker(resId, regular)
