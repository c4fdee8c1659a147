package me.zennerel.im.event

/** Posted when the conversation with otherUid is dropped, e.g. after a greeting is dissed. */
class ConversationDeleteEvent(var otherUid: String = "")
