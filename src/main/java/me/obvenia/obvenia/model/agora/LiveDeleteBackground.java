/*
 * Call event carrying two strings, background and msg_content. It parcels after its parent:
 * AgoraCallEvent's fields come first, then background and msg_content. The Parcel constructor,
 * which CREATOR uses, reads them back in that same order.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveDeleteBackground extends AgoraCallEvent {

    public String background;
    public String msg_content;

    public LiveDeleteBackground(String background, String msg_content) {
        super();
        this.background = background;
        this.msg_content = msg_content;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.background);
        dest.writeString(this.msg_content);
    }

    /**
     * Leaves both strings null. writeString accepts null and readString returns it, so such an
     * instance still round-trips.
     */
    public LiveDeleteBackground() {
    }

    protected LiveDeleteBackground(Parcel in) {
        super(in);
        this.background = in.readString();
        this.msg_content = in.readString();
    }

    public static final Parcelable.Creator<LiveDeleteBackground> CREATOR = new Parcelable.Creator<LiveDeleteBackground>() {
        @Override
        public LiveDeleteBackground createFromParcel(Parcel source) {
            return new LiveDeleteBackground(source);
        }

        @Override
        public LiveDeleteBackground[] newArray(int size) {
            return new LiveDeleteBackground[size];
        }
    };
}
