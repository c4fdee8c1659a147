package me.zennerel.model.data.live

/** An ad banner on the live index; actionType says whether it opens linkUrl, a live or a user. */
data class LiveAds(
    var adsId: Int = 0,
    var title: String? = null,
    var imageUrl: String? = null,
    var actionType: Int = 0,
    var linkUrl: String? = null,
    var liveId: String? = null,
    var userId: Int = 0
)
