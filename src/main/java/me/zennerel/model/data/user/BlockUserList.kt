package me.zennerel.model.data.user

/** A page of the block list. */
data class BlockUserList(
    var users: List<BlockUser>? = null,
    var end: Int = 0,
    var hasMore: Boolean = false
)
