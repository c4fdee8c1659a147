package me.zennerel.model.data.live

/** The voice-live categories. */
data class LiveCategoryList(var categories: List<LiveCategory>? = null)
