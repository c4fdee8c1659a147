package me.zennerel.model.data.search

/** A page of users matching a search. */
data class SearchAllUserResult(
    var users: List<SearchUserModel>? = null,
    var end: Int = 0,
    var hasMore: Boolean = false
)
