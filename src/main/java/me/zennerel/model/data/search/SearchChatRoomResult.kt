package me.zennerel.model.data.search

import me.zennerel.model.data.im.ChatRoomInfo

/** A page of chatrooms matching a search. */
data class SearchChatRoomResult(
    var chatrooms: List<ChatRoomInfo>? = null,
    var end: Int = 0,
    var hasMore: Boolean = false
)
