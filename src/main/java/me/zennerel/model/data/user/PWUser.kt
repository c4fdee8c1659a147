/*
 * Holds one user's profile as a mutable data class and moves it between Android components through
 * a Parcel. The secondary constructor reads the fields back in the same order that writeToParcel
 * writes them, because a Parcel stores values by position and not by name. The companion object is
 * the CREATOR that Android looks up to rebuild instances and arrays. It also holds the two STATE
 * constants.
 */
package me.zennerel.model.data.user

import android.os.Parcel
import android.os.Parcelable
import me.zennerel.model.data.media.Image

/**
 * Every property has a default, so the object can be built empty and filled in later. The
 * generated equals and hashCode compare the IntArray and Array properties by reference, so two
 * users with equal tag contents in separate arrays are not equal.
 */
data class PWUser(
        var userId: Int = 0,
        var name: String? = null,
        var avatar: String? = null,
        var gender: Int = -1,
        var birthday: String? = null,
        var constellation: String? = null,
        var coConstellation: IntArray? = null,
        var photos: MutableList<Image>? = null,
        var tags: Array<String>? = null,
        var userLabels: UserLabels? = null,
        var labelsShowType: Int = 0,
        var isSelf: Boolean = false,
        var labels: String? = null,
        var medal: ArrayList<UserAchievement>? = null,
        var motto: String? = null,
        var phoneCode: String? = null,
        var mobile: String? = null,
        var city: String? = null,
        var province: String? = null,
        var callDuration: Long = 0,
        var callPrice: Int = 0,
        var balance: Int = 0,
        var level: UserLevel? = null,
        var state: Int = -2,
        var snsType: Int = 0,
        var verifyState: Int = 0,
        var isSetedPwd: Boolean = false,
        var isNeedMobile: Boolean = false,
        var isPublishedMoments: Int = 0,
        var callBackground: String? = null,
        var geoSwitch: Int = 0,
        var relationship: Int = 0,
        var anonyCallSwitch: Boolean = false,
        var live: UserLiveInfo? = null,
        var loginTime: String? = null,
        var loginAccount: String? = null,
        var followersTotal: Int = 0,
        var incrNumber: Int = 0,
        var likeNumber: Int = 0,
        var iduetInfo: String? = null,
        var isAuditing: Boolean = false
) : Parcelable {

    // Gives null when tags is null. For example, tags ["a","b"] gives "a,b".
    fun tagsToString(): String? = tags?.joinToString(separator = ",")

    // Each argument is read by position and must match the type and place of the matching write in
    // writeToParcel. If a property is added or moved, both lists have to change at the same index,
    // or every later field is read from the wrong bytes.
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.createIntArray(),
            parcel.createTypedArrayList(Image.CREATOR),
            parcel.createStringArray(),
            parcel.readParcelable(UserLabels::class.java.classLoader),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.createTypedArrayList(UserAchievement.CREATOR),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readParcelable(UserLevel::class.java.classLoader),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readInt(),
            parcel.readString(),

            parcel.readInt(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readParcelable(UserLiveInfo::class.java.classLoader),
            parcel.readString(),
            parcel.readString(),

            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),

            parcel.readString(),
            parcel.readByte() != 0.toByte()
    )

    // Null strings, lists, arrays and parcelables are all written with markers that the matching
    // create or read calls turn back into null, so nullable properties survive the round trip.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(userId)
        parcel.writeString(name)
        parcel.writeString(avatar)
        parcel.writeInt(gender)
        parcel.writeString(birthday)
        parcel.writeString(constellation)
        parcel.writeIntArray(coConstellation)
        parcel.writeTypedList(photos)
        parcel.writeStringArray(tags)
        parcel.writeParcelable(userLabels, flags)
        parcel.writeInt(labelsShowType)
        // Booleans are written as a byte of 1 or 0, and the constructor treats any nonzero byte as
        // true.
        parcel.writeByte(if (isSelf) 1 else 0)
        parcel.writeString(labels)
        parcel.writeTypedList(medal)
        parcel.writeString(motto)
        parcel.writeString(phoneCode)
        parcel.writeString(mobile)
        parcel.writeString(city)
        parcel.writeString(province)
        // callDuration is the only Long, so it must be paired with readLong and not readInt.
        parcel.writeLong(callDuration)
        parcel.writeInt(callPrice)
        parcel.writeInt(balance)
        parcel.writeParcelable(level, flags)
        parcel.writeInt(state)
        parcel.writeInt(snsType)
        parcel.writeInt(verifyState)
        parcel.writeByte(if (isSetedPwd) 1 else 0)
        parcel.writeByte(if (isNeedMobile) 1 else 0)
        parcel.writeInt(isPublishedMoments)
        parcel.writeString(callBackground)

        parcel.writeInt(geoSwitch)
        parcel.writeInt(relationship)
        parcel.writeByte(if (anonyCallSwitch) 1 else 0)
        parcel.writeParcelable(live, flags)
        parcel.writeString(loginTime)
        parcel.writeString(loginAccount)

        parcel.writeInt(followersTotal)
        parcel.writeInt(incrNumber)
        parcel.writeInt(likeNumber)
        parcel.writeString(iduetInfo)
        parcel.writeByte(if (isAuditing) 1 else 0)
    }

    // Returns 0 because no file descriptors are written.
    override fun describeContents(): Int = 0

    // Naming the companion CREATOR makes Kotlin expose it as the static CREATOR field that
    // Parcelable needs. The state property defaults to -2, which matches neither STATE constant.
    companion object CREATOR : Parcelable.Creator<PWUser> {
        const val STATE_UNINITED = 0
        const val STATE_INITED = 1

        override fun createFromParcel(parcel: Parcel): PWUser = PWUser(parcel)
        /**
         * Returns an array of the given size with every slot null.
         */
        override fun newArray(size: Int): Array<PWUser?> = arrayOfNulls(size)
    }
}
