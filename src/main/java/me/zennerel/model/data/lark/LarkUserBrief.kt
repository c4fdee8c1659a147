/*
 * Holds a user as the lark game shows them. Level groups two LevelDetail tracks, krypton and
 * voice; either may be null.
 */
package me.zennerel.model.data.lark

import me.zennerel.model.data.user.LevelDetail

/** A user as the lark game shows them, with their two level tracks. */
data class LarkUserBrief(
    var userId: Int = 0,
    var name: String? = null,
    var avatar: String? = null,
    var gender: Int = 0,
    var motto: String? = null,
    var relationship: Int = 0,
    var level: Level? = null
) {
    data class Level(var krypton: LevelDetail? = null, var voice: LevelDetail? = null)
}
