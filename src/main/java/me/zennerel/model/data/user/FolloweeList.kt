package me.zennerel.model.data.user

/** A page of the users I follow. */
data class FolloweeList(
    var followees: List<Contact>? = null,
    var total: Int = 0,
    var end: Int = 0,
    var hasMore: Boolean = false
)
