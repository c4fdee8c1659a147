package me.zennerel.model.data.im

/** The members of a chat room. */
data class ChatRoomMemberList(var members: List<ChatRoomMember>? = null)
