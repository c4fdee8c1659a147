package me.zennerel.im.model

/** A big sticker of a set (kind, e.g. "zhizhang") sent as a face element with its face index. */
class BigSticker(val kind: String, resId: Int, val index: Int, val title: String, regular: String) : BaseSticker(resId, regular)
