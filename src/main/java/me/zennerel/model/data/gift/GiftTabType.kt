/*
 * Each value is set explicitly, so reordering the constants leaves the values unchanged.
 */
package me.zennerel.model.data.gift

/** The tabs of the gift panel. */
enum class GiftTabType(val value: Int) {
    NORMAL(0),
    EFFECT(1),
    AWARD(2),
    PK_OWNER(3),
    PK_OTHER(4);
}
