package me.zennerel.model.data.live

/** A host on the live index's rank strip. */
data class LiveRankOwner(
    var userId: Int = 0,
    var avatar: String? = null,
    var liveId: String? = null
)
