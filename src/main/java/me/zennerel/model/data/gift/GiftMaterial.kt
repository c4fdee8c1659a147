package me.zennerel.model.data.gift

/** A gift's animation material: where its image and animation json were saved, by version. */
data class GiftMaterial(
    var giftId: Int = 0,
    var name: String? = null,
    var version: Int = 0,
    var style: Int = 0,
    var imagePath: String? = null,
    var jsonPath: String? = null
)
