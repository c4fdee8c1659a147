/*
 * Holds a moment's content, media, topic, counters, likers, creation time and author in one
 * mutable data class.
 */
package me.zennerel.model.data.moments

import me.zennerel.model.data.media.Audio

/**
 * All parameters default to null, zero or false, so Kotlin also emits a no-argument constructor.
 */
data class Moment(
        var momentId: String? = null,
        var content: String? = null,
        var audio: Audio? = null,
        var images: List<String>? = null,
        var topic: MomentsTopic? = null,
        var commentsTotal: Int = 0,
        var likersTotal: Int = 0,
        var likers: List<MomentsUser>? = null,
        var attitude: Int = 0,
        var createdTime: Long = 0,
        var location: String? = null,
        var isAnonymous: Boolean = false,
        var isOwner: Boolean = false,
        var user: MomentsUser? = null
)
