/*
 * Holds a list of liking users with like times, plus end and hasMore counters.
 */
package me.zennerel.model.data.moments

data class MomentsLikers(var users: List<User>? = null, var end: Int = 0, var hasMore: Boolean = false) {

    data class User(var userId: Int = 0, var name: String? = null, var avatar: String? = null,
                    var gender: Int = 0, var likeTime: Long = 0)
}
