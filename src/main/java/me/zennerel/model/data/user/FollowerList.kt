package me.zennerel.model.data.user

/** A page of the users who follow me. */
data class FollowerList(
    var followers: List<Contact>? = null,
    var total: Int = 0,
    var end: Int = 0,
    var hasMore: Boolean = false
)
