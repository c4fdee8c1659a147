package me.zennerel.model.data.moments

/** The author of a moment or comment; an anonymous one shows no profile. */
data class MomentsUser(
    var userId: Int = 0,
    var name: String? = null,
    var avatar: String? = null,
    var gender: Int = 0,
    var liveId: String? = null,
    var isAnonymous: Boolean = false,
    var isOwner: Boolean = false
)
