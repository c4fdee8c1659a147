package me.zennerel.model.data.live

/** The start of a PK between two live rooms. */
data class LivePKStart(var pkId: Int = 0, var pkLiveId: String? = null)
