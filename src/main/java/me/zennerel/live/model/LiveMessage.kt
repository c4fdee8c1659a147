/*
 * Only the constructor fields take part in the data class's equals, hashCode and copy. textMargin
 * and diceAnimPlayed are body properties, so a copy starts them at 0 and false. countArray is an
 * IntArray, which equals compares by reference.
 */
package me.zennerel.live.model

import me.zennerel.model.data.live.LiveChatUser

/**
 * One message of the live room's chat, as it arrives in the room's IM group (JSON). msgType picks
 * the row: 12 tips, 19 level-up, 20 and 901-905 guide, 30/32/33 dice, lantern and finger, 31 three
 * dice, 35 red envelope, anything else text. count/countArray are a game's results (-1 until
 * drawn); textMargin and diceAnimPlayed are kept by the chat list while it shows the message.
 */
data class LiveMessage(
        var msgType: Int = 0,
        var style: Int = 0,
        var content: String? = null,
        var user: LiveChatUser? = null,
        var count: Int = -1,
        var countArray: IntArray = IntArray(0),
        var packet: Packet? = null
) {
    var textMargin = 0
    var diceAnimPlayed = false

    /** The red envelope a type-35 message announces: 2 lucky, 3 timed (total, wait in seconds). */
    data class Packet(var type: Int = 0, var total: Int = 0, var waitTime: Long = 0)
}
