package me.zennerel.model.data.cyrotix

/** A page of a user's playlists. */
data class CyroTixCdList(
    var playlists: List<CyroTixCd>? = null,
    var end: Int = 0,
    var hasMore: Boolean = false
)
