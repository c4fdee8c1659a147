/*
 * Carries the user's live room as a Parcelable. The Parcel constructor reads liveId, state,
 * background and topic in the order writeToParcel writes them.
 */
package me.zennerel.model.data.user

import android.os.Parcel
import android.os.Parcelable

/** The user's own live room as shown on the profile. */
data class UserLiveInfo(
    var liveId: String? = null,
    var state: Int = 0,
    var background: String? = null,
    var topic: String? = null
) : Parcelable {
    /**
     * A field change must be made both here and in writeToParcel, or the later fields read the
     * wrong values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(liveId)
        parcel.writeInt(state)
        parcel.writeString(background)
        parcel.writeString(topic)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UserLiveInfo> {
        override fun createFromParcel(parcel: Parcel): UserLiveInfo = UserLiveInfo(parcel)

        override fun newArray(size: Int): Array<UserLiveInfo?> = arrayOfNulls(size)
    }
}
