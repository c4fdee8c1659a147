/*
 * Holds the splash ads as a list of AD entries. Each AD can pass between Android components in a
 * Parcel, written and read field by field in one fixed order.
 */
package me.zennerel.model.data.main

import android.os.Parcel
import android.os.Parcelable

/** The splash ads. */
data class ADs(var ads: List<AD>? = null) {

    data class AD(
        var adsId: Int = 0,
        var image: String? = null,
        var link: String? = null
    ) : Parcelable {
        /**
         * Reads id, image and link in the order writeToParcel writes them; changing one side alone
         * would misread every later field.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(adsId)
            parcel.writeString(image)
            parcel.writeString(link)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<AD> {
            override fun createFromParcel(parcel: Parcel): AD = AD(parcel)

            override fun newArray(size: Int): Array<AD?> = arrayOfNulls(size)
        }
    }
}
