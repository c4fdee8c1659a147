package me.zennerel.model.data.lark

/** A lark team: its members and song library; tuid is the user the team was made with. */
data class LarkTeam(
    var teamId: String? = null,
    var members: ArrayList<LarkTeamMember>? = null,
    var songLabel: LarkSongLabel? = null,
    var tuid: Int = 0
)
