package me.zennerel.model.data.user

/** A followee or follower as listed and cached. */
data class Contact(
    var userId: Int = 0,
    var name: String? = null,
    var avatar: String? = null,
    var gender: Int = 0,
    var motto: String? = null,
    var constellation: String? = null,
    var relationship: Int = 0
)
