/*
 * Parcelable holder of a live id and three int ids (uid, ownerId, tuid) for passing between
 * Android components. The Parcel constructor, used by CREATOR, reads the fields in the order
 * writeToParcel writes them: the string first, then the three ints.
 */
package me.obvenia.obvenia.presenter.kt

import android.os.Parcel
import android.os.Parcelable

class LiveToUserInfo(
    val liveId: String,
    val uid: Int,
    val ownerId: Int,
    val tuid: Int
) : Parcelable {

    constructor(source: Parcel) : this(
        source.readString(),
        source.readInt(),
        source.readInt(),
        source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(liveId)
        dest?.writeInt(uid)
        dest?.writeInt(ownerId)
        dest?.writeInt(tuid)
    }

    /**
     * Compares all four fields, the same ones hashCode folds in, so equal instances always produce
     * the same hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LiveToUserInfo) return false
        return liveId == other.liveId
            && uid == other.uid
            && ownerId == other.ownerId
            && tuid == other.tuid
    }

    override fun hashCode(): Int {
        var result = liveId.hashCode()
        result = 31 * result + uid
        result = 31 * result + ownerId
        result = 31 * result + tuid
        return result
    }

    override fun toString(): String =
        "LiveToUserInfo(live_id=$liveId, uid=$uid, owner_id=$ownerId, tuid=$tuid)"

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable unmarshalling
         * looks up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LiveToUserInfo> = object : Parcelable.Creator<LiveToUserInfo> {
            override fun createFromParcel(source: Parcel): LiveToUserInfo = LiveToUserInfo(source)
            override fun newArray(size: Int): Array<LiveToUserInfo?> = arrayOfNulls(size)
        }
    }
}
