/*
 * Is a mutable chat room event; its fields stay at 0 or null until the receiver fills them.
 */
package me.zennerel.model.event.im

/** A chat room event from the server: action 105 is a new member count, 107 a message to show. */
class GroupEvent {
    var action: Int = 0
    var memberSize: Int = 0
    var messageType: Int = 0
    var messageBody: String? = null
}
