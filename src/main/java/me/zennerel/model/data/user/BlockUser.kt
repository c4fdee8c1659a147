package me.zennerel.model.data.user

/** A blocked user; blockedTime is when they were blocked (the paging cursor). */
data class BlockUser(
    var userId: Int = 0,
    var name: String? = null,
    var avatar: String? = null,
    var blockedTime: Long = 0
)
