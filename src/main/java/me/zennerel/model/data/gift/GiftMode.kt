/*
 * Keep the constant order: SELF is 0, ADS 1, SHARE 2.
 */
package me.zennerel.model.data.gift

/** How a gift was obtained (sent as its ordinal). */
enum class GiftMode {
    SELF,
    ADS,
    SHARE
}
