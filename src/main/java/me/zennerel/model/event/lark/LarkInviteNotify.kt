/*
 * An invitation carries the team id, the text to show and the inviter's public profile as a nested
 * Inviter.
 */
package me.zennerel.model.event.lark

/** An invitation to join someone's lark team (TCP notify 5377). */
data class LarkInviteNotify(
    var teamId: String? = null,
    var content: String? = null,
    var inviter: Inviter? = null
) {
    data class Inviter(
        var userId: Int = 0,
        var name: String? = null,
        var avatar: String? = null,
        var gender: Int = 0,
        var motto: String? = null
    )
}
