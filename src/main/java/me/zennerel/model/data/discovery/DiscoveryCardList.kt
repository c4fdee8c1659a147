package me.zennerel.model.data.discovery

/** A batch of discovery cards. */
data class DiscoveryCardList(var users: List<DiscoveryCard>? = null, var hasMore: Boolean = false)
