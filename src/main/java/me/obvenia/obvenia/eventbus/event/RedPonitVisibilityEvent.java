/*
 * Carries a visibility value, a count and an extra int as an AgoraCallEvent that can be flattened
 * into a Parcel and rebuilt through CREATOR. The parent's fields are written and read first, then
 * these three in the same fixed order on both sides.
 */
package me.obvenia.obvenia.eventbus.event;

import android.os.Parcel;
import android.os.Parcelable;

import me.obvenia.obvenia.model.agora.AgoraCallEvent;

public class RedPonitVisibilityEvent extends AgoraCallEvent{

    public int visibility;
    public int count;
    /**
     * The public constructor does not set this field, so it stays 0 unless assigned directly, yet
     * it still travels through the parcel.
     */
    public int extra;

    public RedPonitVisibilityEvent(int visibility, int count) {
        this.visibility = visibility;
        this.count = count;
    }

    public static final Parcelable.Creator<RedPonitVisibilityEvent> CREATOR = new Parcelable.Creator<RedPonitVisibilityEvent>() {
        public RedPonitVisibilityEvent createFromParcel(Parcel source) {
            return new RedPonitVisibilityEvent(source);
        }

        public RedPonitVisibilityEvent[] newArray(int size) {
            return new RedPonitVisibilityEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.visibility);
        dest.writeInt(this.count);
        dest.writeInt(this.extra);
    }

    protected RedPonitVisibilityEvent(Parcel in) {
        super(in);
        this.visibility = in.readInt();
        this.count = in.readInt();
        this.extra = in.readInt();
    }
}
