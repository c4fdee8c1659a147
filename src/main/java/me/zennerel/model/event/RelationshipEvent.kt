/*
 * Has settable fields that all start at 0 until the poster fills them.
 */
package me.zennerel.model.event

/**
 * Posted when my relationship with friendId changed; localLike 1 marks a change made on this
 * device.
 */
class RelationshipEvent {
    var userId: Int = 0
    var friendId: Int = 0
    var relationship: Int = 0
    var localLike: Int = 0
}
