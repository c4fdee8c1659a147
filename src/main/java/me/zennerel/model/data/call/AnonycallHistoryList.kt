package me.zennerel.model.data.call

/** My anonymous call records and the tip shown above them. */
data class AnonycallHistoryList(
    var tips: String? = null,
    var users: List<AnonycallHistory>? = null
)
