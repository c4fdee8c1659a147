/*
 * Groups three level switches of one shape; each LevelSwitch holds a title, a description, whether
 * it is on and whether it is hidden.
 */
package me.zennerel.model.data.setting

/** The level-limit switches: who may call or send gifts, by level. */
data class LevelSettings(
    var voiceSwitch: LevelSwitch? = null,
    var kryptonSwitch: LevelSwitch? = null,
    var banGift: LevelSwitch? = null
) {
    data class LevelSwitch(
        var title: String? = null,
        var desc: String? = null,
        var isOpened: Boolean = false,
        var isHided: Boolean = false
    )
}
