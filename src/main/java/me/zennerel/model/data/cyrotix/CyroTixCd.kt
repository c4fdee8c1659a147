package me.zennerel.model.data.cyrotix

/** A playlist the user uploaded ([CyroTixSource] value in source). */
data class CyroTixCd(
    var name: String? = null,
    var image: String? = null,
    var link: String? = null,
    var source: Int = 0
)
