package me.zennerel.model.data.setting

/**
 * 各种文字提示配置
 */
data class AppTextSettings(
    var greetDiss: List<Reason>? = null,
    var momentDiss: List<Reason>? = null,
    var friendDel: List<Reason>? = null,
    var report: List<Reason>? = null,
    var liveHint: String? = null,
    var larkHint: String? = null,
    var momentTopic: String? = null
)
