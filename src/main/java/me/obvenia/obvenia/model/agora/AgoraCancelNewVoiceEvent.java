/*
 * Call event with a single cancel flag, made Parcelable by appending that flag after the
 * AgoraCallEvent base fields. The parcel constructor reads the base first and then the flag,
 * mirroring writeToParcel.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

public class AgoraCancelNewVoiceEvent extends AgoraCallEvent {

    public boolean cancel;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The flag is stored as one byte, 1 for true and 0 for false.
        dest.writeByte(this.cancel ? (byte) 1 : (byte) 0);
    }

    public AgoraCancelNewVoiceEvent() {
    }

    protected AgoraCancelNewVoiceEvent(Parcel in) {
        super(in);
        // Any nonzero byte reads back as true, so the 1 written above restores true and the 0
        // restores false.
        this.cancel = in.readByte() != 0;
    }

    public static final Parcelable.Creator<AgoraCancelNewVoiceEvent> CREATOR = new Parcelable.Creator<AgoraCancelNewVoiceEvent>() {
        @Override
        public AgoraCancelNewVoiceEvent createFromParcel(Parcel source) {
            return new AgoraCancelNewVoiceEvent(source);
        }

        @Override
        public AgoraCancelNewVoiceEvent[] newArray(int size) {
            return new AgoraCancelNewVoiceEvent[size];
        }
    };
}
