package me.zennerel.model.event.user

/** Posted when a friend's info changed: action_code 1 a new note name, 2 the friend was deleted. */
class UpdateInfoEvent(var noteName: String? = null, var action_code: Int = 0)
