package me.zennerel.model.data.search

/** A search over users and my relationships: the matches of each kind. */
data class SearchRelationshipResult(
    var user: SearchAllUserResult? = null,
    var friend: SearchFriendResult? = null,
    var followee: SearchFolloweeResult? = null,
    var follower: SearchFollowerResult? = null,
    var chatroom: SearchChatRoomResult? = null
)
