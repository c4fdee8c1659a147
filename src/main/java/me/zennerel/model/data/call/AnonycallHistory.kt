package me.zennerel.model.data.call

/**
 * An anonymous call I had: startTime in seconds, duration as shown; isLight 1 means the other
 * side revealed themselves.
 */
data class AnonycallHistory(
    var userId: Int = 0,
    var name: String? = null,
    var avatar: String? = null,
    var duration: String? = null,
    var startTime: Long = 0,
    var isLight: Int = 0,
    var isLiked: Boolean = false,
    var isReported: Boolean = false
)
