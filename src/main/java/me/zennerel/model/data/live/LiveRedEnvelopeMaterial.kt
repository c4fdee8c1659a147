package me.zennerel.model.data.live

/** A downloaded red-envelope theme, keyed by id in the live cache. */
data class LiveRedEnvelopeMaterial(
    var id: Int = 0,
    var imagePath: String? = null,
    var jsonPath: String? = null
)
