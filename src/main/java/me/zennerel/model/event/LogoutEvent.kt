package me.zennerel.model.event

/** Posted when the user logs out. */
class LogoutEvent
