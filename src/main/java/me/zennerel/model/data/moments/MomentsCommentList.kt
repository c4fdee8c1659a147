package me.zennerel.model.data.moments

/** A page of comments; topComment is the one the page was opened at, if any. */
data class MomentsCommentList(
    var comments: List<MomentsComment>? = null,
    var topComment: MomentsComment? = null,
    var isShowParent: Boolean = false,
    var next: Long = 0,
    var end: Int = 0,
    var hasMore: Boolean = false
)
