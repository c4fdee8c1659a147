/*
 * Describes one live room and lets it pass between Android components as a Parcelable. The
 * secondary constructor reads the fields in exactly the order writeToParcel writes them, and
 * CREATOR hands each parcel to that constructor. Adding or reordering a field means changing both
 * in step.
 */
package me.zennerel.model.data.live

import android.os.Parcel
import android.os.Parcelable

data class LiveInfo(var liveId: String? = null,
                    var name: String? = null,
                    var state: Int = 0,
                    var label: LiveLabelBrief? = null,
                    var promotion: LivePromotion? = null,
                    var coverUrl: String? = null,
                    var background: String? =null,   //直播间背景
                    var banWords: String? = null,
                    var giftValue: Long = 0,
                    var liveType: Int = 0,
                    var owner: LiveGuest? = null,
                    var relationship: Int = 0,
                    var isVoted: Boolean = false, // 判断是否已经为主播投过票
                    var guestNumber: Int = 0,
                    var pkId:Int = 0,
                    var pkLiveId:String? = null, // id of another live if exist
                    var isPK:Boolean = false, // whether the live is in the process of PK
                    var notice: String? = null):Parcelable {

    /**
     * Declared in the body, outside the primary constructor, so the data-class equals, hashCode,
     * copy and toString ignore it; it is not parcelled either, so a restored LiveInfo starts with
     * it false.
     */
    var isFollowMessageSent: Boolean = false // whether the follow message has been sent

    // notice is not parcelled and stays null
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readParcelable(LiveLabelBrief::class.java.classLoader),
            parcel.readParcelable(LivePromotion::class.java.classLoader),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readInt(),
            parcel.readParcelable(LiveGuest::class.java.classLoader),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readByte() != 0.toByte()) {
    }

    /**
     * Booleans go out as one byte, 1 or 0, and the reading constructor treats any non-zero byte as
     * true; the nested label, promotion and owner are written with the same flags.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(liveId)
        parcel.writeString(name)
        parcel.writeInt(state)
        parcel.writeParcelable(label, flags)
        parcel.writeParcelable(promotion, flags)
        parcel.writeString(coverUrl)
        parcel.writeString(background)
        parcel.writeString(banWords)
        parcel.writeLong(giftValue)
        parcel.writeInt(liveType)
        parcel.writeParcelable(owner, flags)
        parcel.writeInt(relationship)
        parcel.writeByte(if (isVoted) 1 else 0)
        parcel.writeInt(guestNumber)
        parcel.writeInt(pkId)
        parcel.writeString(pkLiveId)
        parcel.writeByte(if (isPK) 1 else 0)
    }

    /**
     * Zero reports that the parcel holds no file descriptors or other special objects.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LiveInfo> {
        override fun createFromParcel(parcel: Parcel): LiveInfo {
            return LiveInfo(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null, ready for Parcel's typed
         * array reading.
         */
        override fun newArray(size: Int): Array<LiveInfo?> {
            return arrayOfNulls(size)
        }
    }
}
