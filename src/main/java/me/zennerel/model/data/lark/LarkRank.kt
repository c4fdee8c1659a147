/*
 * Holds one ranking line. likeSuccess is in the body, so it is left out of equals, hashCode and
 * copy, and starts false.
 */
package me.zennerel.model.data.lark

/** A player's line on a lark game's ranking; likeSuccess is set locally after a like. */
data class LarkRank(
    var userId: Int = 0,
    var name: String? = null,
    var avatar: String? = null,
    var gender: Int = 0,
    var desc: String? = null,
    var grade: String? = null,
    var rank: Int = 0,
    var challengeTotal: Int = 0,
    var passingTotal: Int = 0,
    var giftTotal: Int = 0,
    var isFollowee: Boolean = false
) {
    var likeSuccess: Boolean = false
}
