/*
 * Holds the brief list of live followed hosts. Each entry pairs a liveId with an Owner holding
 * only id and avatar.
 */
package me.zennerel.model.data.live

/** The followed hosts that are live now, in brief (count and their avatars). */
data class LiveFollowBriefList(
    var count: Int = 0,
    var lives: List<LiveFollowBrief>? = null
) {
    data class LiveFollowBrief(var liveId: String? = null, var owner: Owner? = null)

    data class Owner(var userId: Int = 0, var avatar: String? = null)
}
