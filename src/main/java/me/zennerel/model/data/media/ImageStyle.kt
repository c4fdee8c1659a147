/*
 * Has two slot kinds; every Image starts as DEFAULT until it is set otherwise.
 */
package me.zennerel.model.data.media

/** How a photo slot is shown: a photo, or the "add photo" placeholder. */
enum class ImageStyle {
    DEFAULT,
    ADD_HOLDER
}
