package me.zennerel.model.data.search

/** A page of followees matching a search. */
data class SearchFolloweeResult(
    var followees: List<SearchUserModel>? = null,
    var end: Int = 0,
    var hasMore: Boolean = false
)
