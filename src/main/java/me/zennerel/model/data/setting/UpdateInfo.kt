/*
 * Carries the offered app update as a Parcelable, so it can be handed through an Intent or Bundle.
 * The Parcel constructor reads two ints, three strings and one byte in the same order
 * writeToParcel writes them.
 */
package me.zennerel.model.data.setting

import android.os.Parcel
import android.os.Parcelable

/**
 * The app update on offer: targetVersion is the newest version code, minVersion the oldest that
 * may still run; isForced makes the update prompt impossible to skip.
 */
data class UpdateInfo(
    var minVersion: Int = 0,
    var targetVersion: Int = 0,
    var url: String? = null,
    var title: String? = null,
    var content: String? = null,
    var isForced: Boolean = false
) : Parcelable {
    /**
     * Any field added or moved here must change in writeToParcel too, or every later field reads
     * the wrong value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(minVersion)
        parcel.writeInt(targetVersion)
        parcel.writeString(url)
        parcel.writeString(title)
        parcel.writeString(content)
        // isForced travels as one byte: 1 for true and 0 for false.
        parcel.writeByte(if (isForced) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UpdateInfo> {
        override fun createFromParcel(parcel: Parcel): UpdateInfo = UpdateInfo(parcel)

        override fun newArray(size: Int): Array<UpdateInfo?> = arrayOfNulls(size)
    }
}
