package me.zennerel.model.data.live

/** A page of live rooms. */
data class LiveList(
    var lives: List<LiveInfoBrief>? = null,
    var end: Int = 0,
    var hasMore: Boolean = false
)
