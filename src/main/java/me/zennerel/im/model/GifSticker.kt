package me.zennerel.im.model

/** An animated sticker sent as a face element with its face index; movieId is its animation. */
class GifSticker(resId: Int, val index: Int, regular: String, val title: String, val movieId: Int) : BaseSticker(resId, regular)
