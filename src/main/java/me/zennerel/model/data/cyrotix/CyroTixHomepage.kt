package me.zennerel.model.data.cyrotix

/** A music homepage the user linked ([CyroTixSource] value in source). */
data class CyroTixHomepage(
    var name: String? = null,
    var image: String? = null,
    var link: String? = null,
    var source: Int = 0
)
