/*
 * Holds a summary of one live room as mutable fields. Every field has a default, so an empty
 * instance can be built and then filled in, and Kotlin also provides a no-argument constructor on
 * the JVM. Host details sit in the nested LiveOwner, and red packet data is held as its own type.
 */
package me.zennerel.model.data.live

data class LiveInfoBrief(
        /** 直播id */
        var liveId: String? = null,
        /** 直播名称 */
        var name: String? = null,
        /** 话题 */
        var topic: String? = null,
        /** 封面 */
        var coverImage: String? = null,
        /** 直播主播信息 */
        var owner: LiveOwner? = null,
        /** 直播间分类 */
        var category: String? = null,
        /** 是否精选直播间 */
        var isHighlight: Boolean = false,
        /** 麦上用户数量 */
        var guestNumber: Int = 0,
        /** 主标签 */
        var mainLabelName: String? = null,
        /** 副标签 */
        var subLabelName: String? = null,
        /** 直播位置 */
        var location: String? = null,
        /** 推荐标签 */
        var recommendReasonId: Int? = 0,
        /** 推荐理由内容 */
        var recommendReasonDesc: String? = null,
        /**是否是歌唱直播间**/
        var isLark: Boolean = false,
        /**房间是否有红包**/
        var redPacket: LiveRedEnvelopePacket? = null) {
    /**
     * Host details nested in a room summary. Numeric fields fall back to 0 when no value is given.
     */
    data class LiveOwner(
            var userId: Int = 0,
            var name: String? = null,
            var gender: Int = 0,
            var voiceLevel: Int = 0)
}
