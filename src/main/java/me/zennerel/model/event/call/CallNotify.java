/*
 * Call event that holds a CallUser and is Parcelable, so the whole event can be placed in a
 * Parcel; KEY_CALL_EVENT is a shared string key for it. Fields from BaseCallEvent and the user are
 * written and read in one fixed order.
 */
package me.zennerel.model.event.call;

import android.os.Parcel;
import android.os.Parcelable;

public class CallNotify extends BaseCallEvent implements Parcelable {

    public static String KEY_CALL_EVENT = "callEvent";

    public CallUser user;

    public CallNotify() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes code, msg, callId and then user; the Parcel constructor must read them back in this
     * same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.msg);
        dest.writeLong(this.callId);
        dest.writeParcelable(this.user, flags);
    }

    public CallNotify(Parcel in) {
        this.code = in.readInt();
        this.msg = in.readString();
        this.callId = in.readLong();
        // The user is read with CallUser's class loader so the nested Parcelable can be rebuilt;
        // writeParcelable above requires CallUser to be Parcelable.
        this.user = in.readParcelable(CallUser.class.getClassLoader());
    }

    public static final Parcelable.Creator<CallNotify> CREATOR = new Parcelable.Creator<CallNotify>() {
        @Override
        public CallNotify createFromParcel(Parcel source) {
            return new CallNotify(source);
        }

        @Override
        public CallNotify[] newArray(int size) {
            return new CallNotify[size];
        }
    };
}
