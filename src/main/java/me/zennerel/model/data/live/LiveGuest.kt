/*
 * Holds one guest's profile and live-room flags, and carries it between Android components as a
 * Parcelable. writeToParcel writes the constructor fields in a fixed order, the Parcel constructor
 * reads them back in that same order, and CREATOR calls that constructor when the framework
 * unparcels.
 */
package me.zennerel.model.data.live

import android.os.Parcel
import android.os.Parcelable
import me.zennerel.model.data.user.UserLevel

data class LiveGuest(var userId:Int = 0,
                     var name:String? = null,
                     var gender:Int = 0,
                     var avatar:String? = null,
                     var relationship:Int = 0,
                     var level:UserLevel? = null,
                     var cpLevel:Int = 0,
                     var isFresh:Boolean = false,
                     var isGuard:Boolean = false,
                     var isBanGift:Boolean = false,
                     var isMute:Boolean = false,
                     var isManager:Boolean = false,
                     var isLink:Boolean = false,
                     var rank:Int = 0):Parcelable {

    /**
     * Declared outside the primary constructor, so alpha, isSelected and sortKey take no part in
     * data-class equals, hashCode, copy or toString, and are not parcelled: an unparcelled guest
     * has them back at 0f, false and 0.
     */
    var alpha = 0f
    var isSelected = false
    var sortKey:Int = 0

    /**
     * Each read must match writeToParcel's order exactly, or every later field shifts; Booleans
     * come back from bytes, where any non-zero value means true.
     */
    constructor(parcel: Parcel):this(parcel.readInt(),
            parcel.readString(), parcel.readInt(), parcel.readString(), parcel.readInt(),
            parcel.readParcelable(UserLevel::class.java.classLoader), parcel.readInt(), parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(), parcel.readByte() != 0.toByte(), parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(), parcel.readByte() != 0.toByte(), parcel.readInt()){}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(userId)
        parcel.writeString(name)
        parcel.writeInt(gender)
        parcel.writeString(avatar)
        parcel.writeInt(relationship)
        parcel.writeParcelable(level, flags)
        parcel.writeInt(cpLevel)
        parcel.writeByte(if (isFresh) 1 else 0)
        parcel.writeByte(if (isGuard) 1 else 0)
        parcel.writeByte(if (isBanGift) 1 else 0)
        parcel.writeByte(if (isMute) 1 else 0)
        parcel.writeByte(if (isManager) 1 else 0)
        parcel.writeByte(if (isLink) 1 else 0)
        parcel.writeInt(rank)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android finds a Parcelable's creator by that field
     * name.
     */
    companion object CREATOR : Parcelable.Creator<LiveGuest> {
        override fun createFromParcel(parcel: Parcel): LiveGuest {
            return LiveGuest(parcel)
        }

        override fun newArray(size: Int): Array<LiveGuest?> {
            return arrayOfNulls(size)
        }
    }
}
