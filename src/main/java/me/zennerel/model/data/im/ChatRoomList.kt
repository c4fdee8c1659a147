package me.zennerel.model.data.im

/** A page of my chat rooms; roomTotal counts all of them. */
data class ChatRoomList(
    var rooms: List<ChatRoomInfo>? = null,
    var roomTotal: Int = 0,
    var end: Int = 0,
    var hasMore: Boolean = false
)
