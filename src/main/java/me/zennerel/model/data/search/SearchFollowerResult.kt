package me.zennerel.model.data.search

/** A page of followers matching a search. */
data class SearchFollowerResult(
    var followers: List<SearchUserModel>? = null,
    var end: Int = 0,
    var hasMore: Boolean = false
)
