/*
 * isIncr defaults to false, so an event left unset reads as a decrease.
 */
package me.zennerel.model.event.user

/** Posted when my like count changes: isIncr says up or down. */
class UserLikeNumEvent {
    var isIncr: Boolean = false
}
