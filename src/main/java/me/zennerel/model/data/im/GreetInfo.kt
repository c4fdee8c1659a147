/*
 * Holds a greeting and its sender. isSelected sits in the body, so it is left out of equals,
 * hashCode and copy, and always starts false.
 */
package me.zennerel.model.data.im

import me.zennerel.model.data.media.Audio

/** A greeting someone sent me; isSelected is local. */
data class GreetInfo(
    var greetId: Int = 0,
    var user: User? = null,
    var audio: Audio? = null,
    var source: String? = null,
    var createdTime: Long = 0,
    var unRead: Boolean = false,
    var isReply: Boolean = false
) {
    var isSelected: Boolean = false

    data class User(
        var userId: Int = 0,
        var name: String? = null,
        var avatar: String? = null,
        var gender: Int = 0
    )
}
