package me.zennerel.model.data.user

/** A page of friends; next is the sync cursor for the following page. */
data class FriendList(
    var friends: List<Friend>? = null,
    var next: Long = 0,
    var end: Int = 0,
    var hasMore: Boolean = false
)
