package me.zennerel.model.data.setting

/** A button on the "me" page that the server can turn on (beta features). */
data class SideBar(
    var icon: String? = null,
    var title: String? = null,
    var desc: String? = null,
    var url: String? = null,
    var isOpened: Boolean = false
)
