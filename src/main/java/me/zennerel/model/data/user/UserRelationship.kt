/*
 * Holds codes 0 to 9: the plain states come first, then the block states for strangers and then
 * for friends.
 */
package me.zennerel.model.data.user

/** How I relate to another user, as the server reports it in `relationship`. */
enum class UserRelationship(val value: Int) {
    STRANGE(0),
    FOLLOWEE(1),
    FOLLOWER(2),
    FRIEND(3),
    STRANGE_BLOCK(4),
    STRANGE_BE_BLOCKED(5),
    STRANGE_BLOCK_INTER(6),
    FRIEND_BLOCK(7),
    FRIEND_BE_BLOCKED(8),
    FRIEND_BLOCK_INTER(9);
}
