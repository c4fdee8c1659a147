/*
 * Holds an achievement's name and url so Android can pass it between components in a Parcel. The
 * two strings are written and read back in the same order.
 */
package me.zennerel.model.data.user

import android.os.Parcel
import android.os.Parcelable

data class UserAchievement(
    var name: String? = null,
    var url: String? = null
) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel wrote them, so swapping either side would swap
     * name and url.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserAchievement> {
        override fun createFromParcel(parcel: Parcel): UserAchievement {
            return UserAchievement(parcel)
        }

        override fun newArray(size: Int): Array<UserAchievement?> {
            return arrayOfNulls(size)
        }
    }


}
