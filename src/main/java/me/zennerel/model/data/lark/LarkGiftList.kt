package me.zennerel.model.data.lark

import me.zennerel.model.data.gift.Gift

/** The gifts (props) of the lark game. */
data class LarkGiftList(var gifts: List<Gift>? = null)
