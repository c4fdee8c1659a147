package me.zennerel.model.event.lark

/** Tells that I was removed from a lark team, with the text to show. */
data class LarkKickOutNotify(var teamId: String? = null, var content: String? = null)
