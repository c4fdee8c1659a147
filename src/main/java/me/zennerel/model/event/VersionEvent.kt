package me.zennerel.model.event

/** Asks for the app version on offer to be read again (the Application keeps it). */
class VersionEvent
