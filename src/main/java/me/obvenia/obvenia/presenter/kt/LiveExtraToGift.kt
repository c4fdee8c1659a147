/*
 * Carries a live id, an owner uid, a uid, a name and an avatar between Android components as a
 * Parcelable. writeToParcel writes the five fields in declaration order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two must change
 * together. Equality and hashing cover all five fields.
 */
package me.obvenia.obvenia.presenter.kt

import android.os.Parcel
import android.os.Parcelable

class LiveExtraToGift(val liveId: String, val ownerUid: Int, val uid: Int, val name: String, val avatar: String) : Parcelable {

    /**
     * Reads strings and ints in exactly the order writeToParcel wrote them; a reordered or added
     * field here shifts every later read.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readString()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(liveId)
        dest?.writeInt(ownerUid)
        dest?.writeInt(uid)
        dest?.writeString(name)
        dest?.writeString(avatar)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LiveExtraToGift) return false
        return liveId == other.liveId
                && ownerUid == other.ownerUid
                && uid == other.uid
                && name == other.name
                && avatar == other.avatar
    }

    /**
     * Folds in the same five fields that equals compares, using the usual 31 multiplier, so equal
     * objects hash equally.
     */
    override fun hashCode(): Int {
        var result = liveId.hashCode()
        result = 31 * result + ownerUid
        result = 31 * result + uid
        result = 31 * result + name.hashCode()
        result = 31 * result + avatar.hashCode()
        return result
    }

    override fun toString(): String =
            "LiveExtraToGift(live_id=$liveId, owner_uid=$ownerUid, uid=$uid, name=$name, avatar=$avatar)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LiveExtraToGift> = object : Parcelable.Creator<LiveExtraToGift> {
            override fun createFromParcel(source: Parcel): LiveExtraToGift = LiveExtraToGift(source)
            override fun newArray(size: Int): Array<LiveExtraToGift?> = arrayOfNulls(size)
        }
    }
}
