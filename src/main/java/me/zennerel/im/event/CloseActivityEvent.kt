package me.zennerel.im.event

/** Asks the activity whose class name is className to close. */
class CloseActivityEvent(val className: String)
