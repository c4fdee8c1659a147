/*
 * Groups two label lists, own and like, so they can travel together in a Parcel. Each element is
 * read back through UserLabelModel's CREATOR.
 */
package me.zennerel.model.data.user

import android.os.Parcel
import android.os.Parcelable

data class UserLabels(
    var own: List<UserLabelModel>? = null,
    var like: List<UserLabelModel>? = null
) : Parcelable {
    /**
     * createTypedArrayList returns null for a list that was written as null, so a null own or like
     * survives the round trip. The lists are read in the order they were written.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(UserLabelModel),
        parcel.createTypedArrayList(UserLabelModel)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(own)
        parcel.writeTypedList(like)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserLabels> {
        override fun createFromParcel(parcel: Parcel): UserLabels {
            return UserLabels(parcel)
        }

        override fun newArray(size: Int): Array<UserLabels?> {
            return arrayOfNulls(size)
        }
    }
}
