package me.zennerel.model.data.lark

/** The team after a member changed their ready state. */
data class LarkMemberPrepareState(
    var teamStatus: Int = 0,
    var members: List<LarkTeamMember>? = null
)
