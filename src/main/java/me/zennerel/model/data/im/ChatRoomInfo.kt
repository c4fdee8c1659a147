/*
 * Passes a chat room between components through a Parcel. writeToParcel writes the eight fields in
 * declaration order, strings as strings, counts and ids as ints and isAuditing as one byte. The
 * Parcel constructor reads them back in the same order. CREATOR is the companion object Android
 * looks up to rebuild instances and arrays.
 */
package me.zennerel.model.data.im

import android.os.Parcel
import android.os.Parcelable

/**
 * A chat room (group); memberType is my role in it.
 */
data class ChatRoomInfo(
    var roomId: String? = null,
    var name: String? = null,
    var icon: String? = null,
    var notice: String? = null,
    var memberType: Int = 0,
    var memberTotal: Int = 0,
    var ownerId: Int = 0,
    var isAuditing: Boolean = false
) : Parcelable {

    /**
     * The reads must match writeToParcel one for one. A new field has to go in at the same place
     * in both, or every later field is read from the wrong bytes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(roomId)
        parcel.writeString(name)
        parcel.writeString(icon)
        parcel.writeString(notice)
        parcel.writeInt(memberType)
        parcel.writeInt(memberTotal)
        parcel.writeInt(ownerId)
        // 1 for true, 0 for false; on reading, any nonzero byte counts as true.
        parcel.writeByte(if (isAuditing) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ChatRoomInfo> {
        override fun createFromParcel(parcel: Parcel): ChatRoomInfo = ChatRoomInfo(parcel)

        override fun newArray(size: Int): Array<ChatRoomInfo?> = arrayOfNulls(size)
    }
}
