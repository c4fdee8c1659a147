package me.zennerel.model.data.cyrotix

/** The music homepages a user linked. */
data class CyroTixHomepageList(var homepages: List<CyroTixHomepage>? = null)
