package me.zennerel.model.data.search

/** A page of friends matching a search. */
data class SearchFriendResult(
    var friends: List<SearchUserModel>? = null,
    var end: Int = 0,
    var hasMore: Boolean = false
)
