package me.zennerel.model.data.lark

/** The state of a lark team while it is matched into a game. */
data class LarkMatchState(
    var teamStatus: Int = 0,
    var members: List<LarkTeamMember>? = null
)
