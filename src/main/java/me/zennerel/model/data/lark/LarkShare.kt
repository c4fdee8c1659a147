package me.zennerel.model.data.lark

/** Whether a lark result can be shared (and earns an award), and what is shared. */
data class LarkShare(
    var shareOpen: Boolean = false,
    var awardOpen: Boolean = false,
    var desc: String? = null,
    var title: String? = null,
    var content: String? = null,
    var image: String? = null,
    var url: String? = null
)
