package me.zennerel.model.data.user

/**
 * One level track of a user: the level, the next one, the score gathered towards it and that
 * progress in percent (0-100).
 */
data class LevelDetail(
    var level: Int = 0,
    var nextLevel: Int = 0,
    var promotionScore: Long = 0,
    var promotionPercent: Int = 0,
    var isHide: Boolean = false
)
