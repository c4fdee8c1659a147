/*
 * Lists the upload stages of a photo; every Image starts at DEFAULT.
 */
package me.zennerel.model.data.media

/** Where a photo is in its upload. */
enum class ImageUploadState {
    DEFAULT,
    UPLOADING,
    COMPLETE,
    FAILED
}
