package me.zennerel.model.data.live

/** The user's live settings: their room and its state. */
data class LiveSettings(
    var liveId: String? = null,
    var platform: Int = 0,
    var state: Int = 0
)
