/*
 * Passes a team member through a Parcel. The six constructor fields go in declaration order, then
 * type as its ordinal. CREATOR rebuilds members and arrays. isSpeaker and isMuteAudio are never
 * written, so a rebuilt member has them false.
 */
package me.zennerel.model.data.lark

import android.os.Parcel
import android.os.Parcelable

/**
 * A member of a lark team. role 1 is the team owner. type tells a real member from the "add a
 * member" slot the match screen fills empty places with; isSpeaker and isMuteAudio are local
 * voice state.
 */
data class LarkTeamMember(
    var userId: Int = 0,
    var name: String? = null,
    var avatar: String? = null,
    var gender: Int = 0,
    var role: Int = 0,
    var gameStatus: Int = 0
) : Parcelable {
    /**
     * Declared in the body, so type and the two voice flags are left out of equals, hashCode and
     * copy.
     */
    var type: UserType = UserType.USER
    var isSpeaker: Boolean = false
    var isMuteAudio: Boolean = false

    enum class UserType {
        USER,
        ADDUSER
    }

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    ) {
        // The ordinal comes back as an index into values(), so the USER and ADDUSER order must
        // stay as it was when the member was written.
        type = UserType.values()[parcel.readInt()]
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(userId)
        parcel.writeString(name)
        parcel.writeString(avatar)
        parcel.writeInt(gender)
        parcel.writeInt(role)
        parcel.writeInt(gameStatus)
        // Written after the constructor fields, matching where the Parcel constructor reads it.
        parcel.writeInt(type.ordinal)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LarkTeamMember> {
        override fun createFromParcel(parcel: Parcel): LarkTeamMember = LarkTeamMember(parcel)

        override fun newArray(size: Int): Array<LarkTeamMember?> = arrayOfNulls(size)
    }
}
