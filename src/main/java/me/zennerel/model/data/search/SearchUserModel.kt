/*
 * Describes a searched user. isSelected sits in the class body, so equals, hashCode and copy()
 * leave it out.
 */
package me.zennerel.model.data.search

/** A user found by a search; isSelected is the local pick. */
data class SearchUserModel(
    var userId: Int = 0,
    var name: String? = null,
    var note: String? = null,
    var avatar: String? = null,
    var gender: Int = 0,
    var followersTotal: Int = 0
) {
    var isSelected: Boolean = false
}
