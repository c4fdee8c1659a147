/*
 * Data for one discovery card: a recommended user and, when there is one, their voice moment. User
 * holds what the card shows, including photos as Image items, a liveId and an isFresh flag.
 * AudioInfo is null when the user has no voice moment.
 */
package me.zennerel.model.data.discovery

import me.zennerel.model.data.media.Image

/** A card on the discovery page: a recommended user and their voice moment, if any. */
data class DiscoveryCard(var user: User? = null, var audio: AudioInfo? = null) {

    data class User(
        var userId: Int = 0,
        var name: String? = null,
        var avatar: String? = null,
        var gender: Int = 0,
        var age: Int = 0,
        var constellation: String? = null,
        var photos: List<Image>? = null,
        var liveId: String? = null,
        var isFresh: Boolean = false
    )

    /** A voice moment: feedId is the moment, length in seconds. */
    data class AudioInfo(var url: String? = null, var length: Int = 0, var feedId: String? = null)
}
