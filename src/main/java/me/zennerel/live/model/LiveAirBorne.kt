package me.zennerel.live.model

import me.zennerel.model.data.live.LiveChatUser

/** An "airborne" entrance: a guest of a high enough level entering the room, shown as a banner. */
data class LiveAirBorne(
        var content: String? = null,
        var user: LiveChatUser? = null
)
