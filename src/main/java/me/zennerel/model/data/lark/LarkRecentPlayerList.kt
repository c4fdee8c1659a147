package me.zennerel.model.data.lark

import me.zennerel.model.data.user.UserBrief

/** The users I recently played lark with. */
data class LarkRecentPlayerList(var users: MutableList<UserBrief>? = null)
