package me.zennerel.model.data.media

/**
 * A voice clip: its file url, its length in seconds and, for a recorded comment, its text.
 */
data class Audio(
    var url: String? = null,
    var length: Int = 0,
    var content: String? = null
)
