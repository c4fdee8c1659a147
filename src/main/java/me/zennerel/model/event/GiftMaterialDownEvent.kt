/*
 * Holds one GiftMaterial in a read-only property as a payload.
 */
package me.zennerel.model.event

import me.zennerel.model.data.gift.GiftMaterial

class GiftMaterialDownEvent(val giftMaterial: GiftMaterial)
