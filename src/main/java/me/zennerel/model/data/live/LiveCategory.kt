/*
 * isSelected is in the body, outside equals, hashCode and copy.
 */
package me.zennerel.model.data.live

/** A voice-live category; isSelected is the local pick. */
data class LiveCategory(var voiceId: Int = 0, var name: String? = null) {
    var isSelected: Boolean = false
}
