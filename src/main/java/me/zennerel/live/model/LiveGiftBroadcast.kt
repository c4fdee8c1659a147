package me.zennerel.live.model

/** A big gift sent in some live, announced in every room; tapping it enters that live. */
data class LiveGiftBroadcast(
        var content: String? = null,
        var imageUrl: String? = null,
        var liveId: String? = null
)
