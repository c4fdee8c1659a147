package me.zennerel.model.data.live

import java.io.Serializable

/**
 * The user's live settings: the running live (liveId, platform, state) and what the create screen
 * fills in from the last live (topic, labels, cover, background).
 */
data class LiveSettings(
    var liveId: String? = null,
    var platform: Int = 0,
    var state: Int = 0,
    var topic: String? = null,
    var mainLabelId: Int = 0,
    var mainLabelName: String? = null,
    var subLabelId: Int = 0,
    var subLabelName: String? = null,
    var coverUrl: String? = null,
    var background: String? = null
) : Serializable
