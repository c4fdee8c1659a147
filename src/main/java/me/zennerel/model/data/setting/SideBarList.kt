package me.zennerel.model.data.setting

/** The server-controlled buttons of the "me" page. */
data class SideBarList(var bars: List<SideBar>? = null)
