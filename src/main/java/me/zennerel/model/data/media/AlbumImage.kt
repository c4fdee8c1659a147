package me.zennerel.model.data.media

/** An album folder: its name, the image shown for it, and the image paths in it. */
data class AlbumImage(
    var folderName: String? = null,
    var topImagePath: String? = null,
    var childs: ArrayList<String> = ArrayList()
)
