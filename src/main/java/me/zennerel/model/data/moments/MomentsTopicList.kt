package me.zennerel.model.data.moments

/** The topics a moment can be posted under. */
data class MomentsTopicList(var topics: List<MomentsTopic>? = null)
