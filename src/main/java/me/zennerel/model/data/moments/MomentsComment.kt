package me.zennerel.model.data.moments

import me.zennerel.model.data.media.Audio

/**
 * A comment on a moment, text or voice. parent is the comment it replies to; floor is its place
 * in the thread; attitude 1 is liked, 2 dissed.
 */
data class MomentsComment(
    var commentId: String? = null,
    var user: MomentsUser? = null,
    var parent: MomentsComment? = null,
    var content: String? = null,
    var audio: Audio? = null,
    var commentType: Int = 0,
    var floor: Int = 0,
    var attitude: Int = 0,
    var likersTotal: Int = 0,
    var createdTime: Long = 0,
    var isHost: Boolean = false,
    var isOwner: Boolean = false,
    var isAnonymous: Boolean = false,
    var isPrivate: Boolean = false
)
