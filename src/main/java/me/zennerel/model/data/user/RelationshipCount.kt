package me.zennerel.model.data.user

/** My relationship counts. */
data class RelationshipCount(
    var friendsCount: Int = 0,
    var followeesCount: Int = 0,
    var followersCount: Int = 0,
    var chatRoomsCount: Int = 0
)
