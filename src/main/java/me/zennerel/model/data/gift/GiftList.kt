package me.zennerel.model.data.gift

/** The gifts by tab: normal, effect and award gifts. */
data class GiftList(
    var normal: List<Gift>? = null,
    var effect: List<Gift>? = null,
    var award: List<Gift>? = null
)
