/*
 * Holds one red-envelope record of eight numeric values and makes it an Android Parcelable so it
 * can be passed between components. The Parcel constructor reads values back in the same order
 * that writeToParcel writes them, and CREATOR rebuilds instances through that constructor.
 */
package me.zennerel.live.model

import android.os.Parcel
import android.os.Parcelable

class LiveRedEnvelopeRecord(
    val type: Int,
    val total: Int,
    val balance: Int,
    val count: Int,
    val time: Long,
    val rpId: Int,
    val themeId: Int,
    val waitTime: Int
) : Parcelable {

    /**
     * Reads must match writeToParcel exactly: four ints, then the long time, then three ints.
     * Reordering either side shifts every later field into the wrong property.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeInt(total)
        parcel.writeInt(balance)
        parcel.writeInt(count)
        parcel.writeLong(time)
        parcel.writeInt(rpId)
        parcel.writeInt(themeId)
        parcel.writeInt(waitTime)
    }

    /**
     * Zero means no special content such as file descriptors; all fields are plain numbers.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LiveRedEnvelopeRecord> {
        override fun createFromParcel(parcel: Parcel): LiveRedEnvelopeRecord {
            return LiveRedEnvelopeRecord(parcel)
        }

        override fun newArray(size: Int): Array<LiveRedEnvelopeRecord?> {
            return arrayOfNulls(size)
        }
    }

}
