package me.zennerel.model.data.lark

/** A lark game's ranking; isSingle tells a single game from a team one. */
data class LarkRankList(
    var isSingle: Boolean = false,
    var ranks: List<LarkRank>? = null,
    var share: LarkShare? = null
)
