/*
 * Passes a chat room member through a Parcel. writeToParcel writes userId, nickname, avatar and
 * memberType in that order, and the Parcel constructor reads them back in the same order. CREATOR
 * rebuilds members and arrays of them.
 */
package me.zennerel.model.data.im

import android.os.Parcel
import android.os.Parcelable

/**
 * A member of a chat room.
 */
data class ChatRoomMember(
    var userId: Int = 0,
    var nickname: String? = null,
    var avatar: String? = null,
    var memberType: Int = 0
) : Parcelable {

    /**
     * The order must match writeToParcel exactly; the int, string, string, int sequence has no
     * field markers.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(userId)
        parcel.writeString(nickname)
        parcel.writeString(avatar)
        parcel.writeInt(memberType)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ChatRoomMember> {
        override fun createFromParcel(parcel: Parcel): ChatRoomMember = ChatRoomMember(parcel)

        override fun newArray(size: Int): Array<ChatRoomMember?> = arrayOfNulls(size)
    }
}
