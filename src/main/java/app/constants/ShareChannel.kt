package app.constants

/**
 * Where something is shared to. The server gets the ordinal (share reports), so the order stays.
 */
enum class ShareChannel {
    QQ, QZONE, WECHAT, PENYOUQUAN, WEIBO
}
