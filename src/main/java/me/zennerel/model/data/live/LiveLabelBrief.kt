/*
 * Pairs a main label and a sub label by id and name, and makes the pair Parcelable so Android can
 * pass it between components.
 */
package me.zennerel.model.data.live

import android.os.Parcel
import android.os.Parcelable

data class LiveLabelBrief(
        var mainId: Int = 0,
        var mainName: String? = null,
        var subId: Int = 0,
        var subName: String? = null): Parcelable {
    /**
     * Reads in the same order that writeToParcel writes: int, string, int, string. Changing only
     * one of the two orders misreads the parcel.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mainId)
        parcel.writeString(mainName)
        parcel.writeInt(subId)
        parcel.writeString(subName)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the Parcelable factory by the field name CREATOR, so this name must stay.
     */
    companion object CREATOR : Parcelable.Creator<LiveLabelBrief> {
        override fun createFromParcel(parcel: Parcel): LiveLabelBrief {
            return LiveLabelBrief(parcel)
        }

        override fun newArray(size: Int): Array<LiveLabelBrief?> {
            return arrayOfNulls(size)
        }
    }

}
