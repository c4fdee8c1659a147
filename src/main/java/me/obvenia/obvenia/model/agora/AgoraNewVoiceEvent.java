/*
 * Event that carries a call_type int on top of AgoraCallEvent. Writing and reading must stay in
 * step: the parent's fields go first, then call_type. So the Parcel constructor calls super(in)
 * before it reads the int, and CREATOR rebuilds instances through that constructor.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

public class AgoraNewVoiceEvent extends AgoraCallEvent {
    public int call_type;

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.call_type);
    }

    public AgoraNewVoiceEvent() {
    }

    protected AgoraNewVoiceEvent(Parcel in) {
        super(in);
        this.call_type = in.readInt();
    }

    public static final Parcelable.Creator<AgoraNewVoiceEvent> CREATOR = new Parcelable.Creator<AgoraNewVoiceEvent>() {
        @Override
        public AgoraNewVoiceEvent createFromParcel(Parcel source) {
            return new AgoraNewVoiceEvent(source);
        }

        @Override
        public AgoraNewVoiceEvent[] newArray(int size) {
            return new AgoraNewVoiceEvent[size];
        }
    };
}
