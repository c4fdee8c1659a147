/*
 * Holds a reason's text, a text id and a report flag, passed as a Parcelable.
 */
package me.zennerel.model.data.setting

import android.os.Parcel
import android.os.Parcelable

data class Reason(var desc: String = "", var textId: Int = 0, var isReport: Boolean = false) : Parcelable {

    /**
     * A null desc read back becomes an empty string. isReport is true for any nonzero byte, which
     * matches the 1 or 0 that writeToParcel stores.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(desc)
        parcel.writeInt(textId)
        parcel.writeByte(if (isReport) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Reason> {
        override fun createFromParcel(parcel: Parcel): Reason = Reason(parcel)

        override fun newArray(size: Int): Array<Reason?> = arrayOfNulls(size)
    }
}
