package me.zennerel.model.data.live

/** The figures of a live that ended; times are as the server sends them. */
data class LiveStatistic(
    var createdTime: Long = 0,
    var closedTime: Long = 0,
    var guestNumber: Int = 0,
    var giftValue: Long = 0,
    var lightNumber: Int = 0
)
