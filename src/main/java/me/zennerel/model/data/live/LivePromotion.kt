/*
 * Lets a LiveInfo carry a promotion through a Parcel with no content. writeToParcel writes nothing
 * and the Parcel constructor reads nothing, so it takes no bytes and never shifts the fields
 * around it. CREATOR rebuilds empty instances.
 */
package me.zennerel.model.data.live

import android.os.Parcel
import android.os.Parcelable

/**
 * The promotion block of a live room. No field of it is read by the app; it is kept so a
 * LiveInfo parcels as it is received.
 */
class LivePromotion() : Parcelable {
    constructor(parcel: Parcel) : this()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LivePromotion> {
        override fun createFromParcel(parcel: Parcel): LivePromotion = LivePromotion(parcel)

        override fun newArray(size: Int): Array<LivePromotion?> = arrayOfNulls(size)
    }
}
