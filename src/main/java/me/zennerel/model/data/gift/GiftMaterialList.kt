package me.zennerel.model.data.gift

/** The gift materials to download. */
data class GiftMaterialList(var materials: List<GiftMaterial>? = null)
