package me.zennerel.im.model

/** A sticker of the pickers; resId is its drawable, regular the text code it stands for. */
abstract class BaseSticker(val resId: Int, val regular: String)
