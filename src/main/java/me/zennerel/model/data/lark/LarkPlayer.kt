/*
 * Passes a lark player through a Parcel. writeToParcel writes the eleven fields in declaration
 * order, strings and ints as they are and isReal as one byte, and the Parcel constructor reads
 * them back in the same order. isReal defaults to true when a player is built without it, while
 * every number starts at 0. CREATOR is the companion object Android uses to rebuild players and
 * arrays.
 */
package me.zennerel.model.data.lark

import android.os.Parcel
import android.os.Parcelable

/** A player in a lark game. */
data class LarkPlayer(
    var userId: Int = 0,
    var name: String? = null,
    var avatar: String? = null,
    var gender: Int = 0,
    var motto: String? = null,
    var playStatus: Int = 0,
    var gameStatus: Int = 0,
    var energy: Int = 0,
    var passingTotal: Int = 0,
    var rank: Int = 0,
    var isReal: Boolean = true
) : Parcelable {
    /**
     * The reads follow writeToParcel field for field; seven ints and three strings in a fixed
     * order, so adding or moving a field means changing both.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(userId)
        parcel.writeString(name)
        parcel.writeString(avatar)
        parcel.writeInt(gender)
        parcel.writeString(motto)
        parcel.writeInt(playStatus)
        parcel.writeInt(gameStatus)
        parcel.writeInt(energy)
        parcel.writeInt(passingTotal)
        parcel.writeInt(rank)
        // 1 for true, 0 for false; a nonzero byte reads back as true.
        parcel.writeByte(if (isReal) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LarkPlayer> {
        override fun createFromParcel(parcel: Parcel): LarkPlayer = LarkPlayer(parcel)

        override fun newArray(size: Int): Array<LarkPlayer?> = arrayOfNulls(size)
    }
}
