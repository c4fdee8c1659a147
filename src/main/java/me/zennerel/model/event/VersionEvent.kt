package me.zennerel.model.event

/** Posted when a newer app version is known. */
class VersionEvent
