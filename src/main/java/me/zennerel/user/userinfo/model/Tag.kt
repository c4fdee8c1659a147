package me.zennerel.user.userinfo.model

/** One "自我评价" tag of the profile (AddTagsActivity): its text. */
data class Tag(var tagContent: String?)
