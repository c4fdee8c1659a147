package me.zennerel.model.data.media

/** A local image and the storage key it was uploaded under. */
data class ImageUploadIndex(var filePath: String? = null, var key: String? = null)
