/*
 * Pairs each search scope with its int value, from 1 to 6.
 */
package me.zennerel.model.data.search

/** What a search looks through. */
enum class SearchScope(val value: Int) {
    USER(1),
    RELATIONSHIP(2),
    FRIENDS(3),
    FOLLOWEE(4),
    FOLLOWER(5),
    CHATROOM(6);
}
