/*
 * Describes a user photo that can be passed in a Parcel, but only the three constructor fields
 * cross it. style, uploadState and isSelected sit in the class body, so data-class equality and
 * copy() ignore them, and a parcelled Image comes back with their defaults.
 */
package me.zennerel.model.data.media

import android.os.Parcel
import android.os.Parcelable

/**
 * A user photo: name is its storage key, imageUrl and thumbnailUrl where it is served. style and
 * uploadState are local (the profile editor's slots) and are not parcelled.
 */
data class Image(
    var name: String? = null,
    var imageUrl: String? = null,
    var thumbnailUrl: String? = null
) : Parcelable {
    var style: ImageStyle = ImageStyle.DEFAULT
    var uploadState: ImageUploadState = ImageUploadState.DEFAULT
    var isSelected: Boolean = false

    /**
     * Reads name, imageUrl and thumbnailUrl in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(imageUrl)
        parcel.writeString(thumbnailUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Image> {
        override fun createFromParcel(parcel: Parcel): Image = Image(parcel)

        override fun newArray(size: Int): Array<Image?> = arrayOfNulls(size)
    }
}
