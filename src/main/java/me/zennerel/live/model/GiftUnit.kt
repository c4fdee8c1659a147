/*
 * AMOUNT is the only constant, so its ordinal is 0.
 */
package me.zennerel.live.model

/** What a gift is priced in; its ordinal is the first character of Gift.unit. */
enum class GiftUnit {
    AMOUNT
}
