/*
 * Carries what a push asks the main screen to open, as a Parcelable so it can travel in an Intent.
 * writeToParcel and the Parcel constructor keep one field order. The companion both rebuilds
 * instances from a Parcel and names the push types that pushType takes.
 */
package me.zennerel.model.data.main

import android.os.Parcel
import android.os.Parcelable

/**
 * What a push or a notification asks the main screen to open: pushType says what, userId whom,
 * and extra carries the push payload (JSON text).
 */
data class MainBundle(
    var pushType: Int = 0,
    var userId: String = "",
    var extra: String? = null
) : Parcelable {

    /**
     * A null userId read back becomes an empty string, so userId is never null; extra may stay
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().orEmpty(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pushType)
        parcel.writeString(userId)
        parcel.writeString(extra)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MainBundle> {
        const val PUSH_TYPE_CHAT = 1
        const val PUSH_TYPE_CHATROOM = 2
        const val PUSH_TYPE_GREETING = 3
        const val PUSH_TYPE_LARK_INVITE = 4
        const val PUSH_TYPE_LIVE = 5

        override fun createFromParcel(parcel: Parcel): MainBundle = MainBundle(parcel)

        override fun newArray(size: Int): Array<MainBundle?> = arrayOfNulls(size)
    }
}
