/*
 * Passes a song label through a Parcel: labelId, then labelName, written and read in that order.
 * CREATOR rebuilds instances. Only these two fields exist, so the whole label goes through.
 */
package me.zennerel.model.data.lark

import android.os.Parcel
import android.os.Parcelable

/** The song library a lark team plays from. */
data class LarkSongLabel(var labelId: Int = 0, var labelName: String? = null) : Parcelable {
    /**
     * Reads in the order writeToParcel writes: the int first, then the string.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(labelId)
        parcel.writeString(labelName)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LarkSongLabel> {
        override fun createFromParcel(parcel: Parcel): LarkSongLabel = LarkSongLabel(parcel)

        override fun newArray(size: Int): Array<LarkSongLabel?> = arrayOfNulls(size)
    }
}
