package me.zennerel.model.event.user

/** Posted when the user switched to another account. */
class SwitchAccountEvent
