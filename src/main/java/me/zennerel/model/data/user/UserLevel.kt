/*
 * Bundles three Level records, krypton, voice and active, each with a score, a level number and a
 * hide flag. The outer object is parcelled by nesting each Level as its own Parcelable.
 */
package me.zennerel.model.data.user

import android.os.Parcel
import android.os.Parcelable

data class UserLevel(
    var krypton: Level? = null,
    var voice: Level? = null,
    var active: Level? = null
) : Parcelable {
    /**
     * Each readParcelable uses Level's class loader to find its CREATOR. The three reads follow
     * writeToParcel's order of krypton, voice, active, and a Level written as null comes back as
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Level::class.java.classLoader),
        parcel.readParcelable(Level::class.java.classLoader),
        parcel.readParcelable(Level::class.java.classLoader)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(krypton, flags)
        parcel.writeParcelable(voice, flags)
        parcel.writeParcelable(active, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserLevel> {
        override fun createFromParcel(parcel: Parcel): UserLevel {
            return UserLevel(parcel)
        }

        override fun newArray(size: Int): Array<UserLevel?> {
            return arrayOfNulls(size)
        }
    }


    data class Level(
        var score: Long = 0,
        var level: Int = 0,
        var isHide: Boolean = false
    ) : Parcelable {
        /**
         * isHide is read back from a single byte: any nonzero value becomes true and zero becomes
         * false. This matches the 1 or 0 that writeToParcel stores.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(score)
            parcel.writeInt(level)
            parcel.writeByte(if (isHide) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Level> {
            override fun createFromParcel(parcel: Parcel): Level {
                return Level(parcel)
            }

            override fun newArray(size: Int): Array<Level?> {
                return arrayOfNulls(size)
            }
        }


    }
}
