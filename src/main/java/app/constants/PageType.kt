/*
 * Reordering these constants changes the numbers the statistics send.
 */
package app.constants

/**
 * 分享所在的页面。The ordinal is what the share statistics send as "source".
 */
enum class PageType {
    LIVE_ROOM,
    LIVE_END,
    LIVE_VIDEO,
    LARK_RANK
}
