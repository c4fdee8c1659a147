package me.zennerel.model.data.lark

/** The token to share to invite people into a lark team, and the text to share with it. */
data class LarkInviteToken(var sharedToken: String? = null, var content: String? = null)
