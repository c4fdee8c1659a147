package me.zennerel.model.data.live

import me.zennerel.model.data.user.UserLevel

/** The sender of a live chat message, with the marks shown beside the name. */
data class LiveChatUser(
    var userId: Int = 0,
    var name: String? = null,
    var gender: Int = 0,
    var level: UserLevel? = null,
    var cpLevel: Int = 0,
    var isManager: Boolean = false,
    var isGuard: Boolean = false,
    var isFresh: Boolean = false
)
