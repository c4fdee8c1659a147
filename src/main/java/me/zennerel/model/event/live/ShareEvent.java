/*
 * Live event that reports a share result and an optional category, and is Parcelable so it can be
 * placed in a Parcel. Both fields are written and read as two ints in the same order, so a
 * category of -1 survives the round trip unchanged.
 */
package me.zennerel.model.event.live;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareEvent implements Parcelable, ILiveEvent {

    public int result;
    /**
     * -1 stands for no category; the no-argument and one-argument constructors leave it at -1.
     */
    public int category = -1;

    public ShareEvent() {
    }

    public ShareEvent(int result) {
        this.result = result;
    }

    public ShareEvent(int result, int category) {
        this.result = result;
        this.category = category;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.result);
        dest.writeInt(this.category);
    }

    public ShareEvent(Parcel in) {
        this.result = in.readInt();
        this.category = in.readInt();
    }

    public static final Creator<ShareEvent> CREATOR = new Creator<ShareEvent>() {
        @Override
        public ShareEvent createFromParcel(Parcel source) {
            return new ShareEvent(source);
        }

        @Override
        public ShareEvent[] newArray(int size) {
            return new ShareEvent[size];
        }
    };
}
