/*
 * Holds five notification switches, all on by default. copy(other) changes this object in place,
 * unlike the generated copy(), which returns a new object.
 */
package me.zennerel.model.data.setting

/** Which notifications the user gets. */
data class NotificationSettings(
    var callSwitch: Boolean = true,
    var liveSwitch: Boolean = true,
    var emotionSwitch: Boolean = true,
    var contactSwitch: Boolean = true,
    var groupSwitch: Boolean = true
) {
    /** Takes over every switch of [other]. */
    fun copy(other: NotificationSettings) {
        callSwitch = other.callSwitch
        liveSwitch = other.liveSwitch
        emotionSwitch = other.emotionSwitch
        contactSwitch = other.contactSwitch
        groupSwitch = other.groupSwitch
    }
}
