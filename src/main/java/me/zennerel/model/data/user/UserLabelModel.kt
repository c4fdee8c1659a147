/*
 * Holds a label name and an integer showType, and parcels them as a string followed by an int.
 */
package me.zennerel.model.data.user

import android.os.Parcel
import android.os.Parcelable

data class UserLabelModel(
    var name: String? = null,
    var showType: Int = 0
) : Parcelable {
    /**
     * readString must come before readInt to mirror writeToParcel. A different order would misread
     * both fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(showType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserLabelModel> {
        override fun createFromParcel(parcel: Parcel): UserLabelModel {
            return UserLabelModel(parcel)
        }

        override fun newArray(size: Int): Array<UserLabelModel?> {
            return arrayOfNulls(size)
        }
    }
}
