package me.zennerel.model.data.setting

/**
 * 域名管理
 */
data class DomainSettings(
    var httpServers: ArrayList<HttpHost> = ArrayList(),
    var tcpServers: ArrayList<String> = ArrayList(),
    var rootIPBackup: ArrayList<String> = ArrayList(),
    var webBaseUrl: ArrayList<String> = ArrayList(),
    var officialWebsiteURL: String = ""
)
