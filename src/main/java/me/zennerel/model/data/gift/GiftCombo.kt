/*
 * Holds a gift combo broadcast. comboTotal starts at 1. sender and receiver share one nested User
 * type.
 */
package me.zennerel.model.data.gift

/**
 * A gift combo as broadcast to a room: who sent which gift to whom, and the combo so far.
 * receiver.owner is set locally when the receiver is the room owner.
 */
data class GiftCombo(
    var comboId: String? = null,
    var comboTotal: Int = 1,
    var gift: Gift? = null,
    var sender: User? = null,
    var receiver: User? = null,
    var isVipEffect: Boolean = false
) {
    data class User(
        var userId: Int = 0,
        var name: String? = null,
        var avatar: String? = null,
        var gender: Int = 0
    ) {
        /**
         * Declared in the body, so owner is left out of equals, hashCode, copy and toString, and
         * starts false on every instance.
         */
        var owner: Boolean = false
    }
}
