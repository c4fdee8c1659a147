package app.live.core

/**
 * Codes are explicit, so reordering the constants leaves each value unchanged.
 */
enum class LiveStatus2(val value: Int) {
    ON_LIVE(0), // 直播中
    ON_PAUSE(1), // 暂停
    CLOSED(2); // 已关闭
}
