/*
 * Reordering these constants breaks the match with ShareEvent.category.
 */
package app.constants

/**
 * 分享渠道。The order is the one ShareEvent.category uses (0 微信, 1 朋友圈, 2 微博, 3 QQ空间, 4 QQ),
 * and the ordinal is what the share statistics send as "channel".
 */
enum class ShareChannel {
    WECHAT,
    PENYOUQUAN,
    WEIBO,
    QZONE,
    QQ
}
