/*
 * Keep the constant order: STATIC is 0, DYNAMIC 1, FULL_SCREEN 2.
 */
package me.zennerel.model.data.gift

/** How a gift is animated ([Gift.style] holds the ordinal). */
enum class GiftStyle {
    STATIC,
    DYNAMIC,
    FULL_SCREEN
}
