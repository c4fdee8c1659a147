/*
 * Mutable holder for shared app settings; every field has a default, so it can be built empty and
 * filled later, with both nested groups left null until set.
 */
package me.zennerel.model.data.setting

/**
 * 公共配置
 */
data class AppCommonSettings(
    var giftComboEffect: GiftComboEffect? = null,
    var powers: me.zennerel.model.data.setting.AppCommonSettings.Power? = null,
    var liveBroadcastRoomId: String? = null,
    var transSwitch:Int = 0,
    var liveDefaultTab : String? = null
) {

    data class GiftComboEffect(
        var staticNum: Int = 0,
        var dynamicNum: Int = 0,
        var fullScreenNum: Int = 0
    )

    /**
     * Both values default to zero when absent.
     */
    data class Power(
        /**
         * 疯狂灯效
         */
        var lightEffect: Int = 0,
        /**
         * 空降特效
         */
        var airborneEffect: Int = 0
    )


}
