/*
 * Passes a red envelope style through a Parcel. rpId, desc and selectedIcon are written and read
 * in order, then the icon list follows. CREATOR rebuilds instances.
 */
package me.zennerel.model.data.im

import android.os.Parcel
import android.os.Parcelable

/**
 * A red envelope style: its icons and the one picked.
 */
data class RedEnvelope(
    var rpId: Int = 0,
    var desc: String? = null,
    var selectedIcon: String? = null,
    var icons: List<String>? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(rpId)
        parcel.writeString(desc)
        parcel.writeString(selectedIcon)
        parcel.writeStringList(icons)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RedEnvelope> {
        override fun createFromParcel(parcel: Parcel): RedEnvelope = RedEnvelope(parcel)

        override fun newArray(size: Int): Array<RedEnvelope?> = arrayOfNulls(size)
    }
}
