package me.zennerel.model.data.discovery

/** The discovery page settings: whether to show the feed guide, and its text. */
data class DiscoverySettings(var feedGuideSwitch: Boolean = false, var content: String? = null)
