/*
 * A hand-written Parcelable. writeToParcel and the Parcel constructor must keep the same order
 * (int, string, string, int, string); a new field has to go in at the same place in both. The
 * companion is named CREATOR, which is where Android looks for the creator.
 */
package me.zennerel.live.model

import android.os.Parcel
import android.os.Parcelable

/** Who sends gifts from the gift panel (userId, name, avatar), in which room, to which owner. */
data class GiftParams(
        var userId: Int = 0,
        var name: String? = null,
        var avatar: String? = null,
        var ownerId: Int = 0,
        var roomId: String? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(userId)
        parcel.writeString(name)
        parcel.writeString(avatar)
        parcel.writeInt(ownerId)
        parcel.writeString(roomId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<GiftParams> {
        override fun createFromParcel(parcel: Parcel): GiftParams = GiftParams(parcel)

        /**
         * Array slots start as null.
         */
        override fun newArray(size: Int): Array<GiftParams?> = arrayOfNulls(size)
    }
}
