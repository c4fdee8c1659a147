/*
 * Event carrying a note name and an action code, parcelled after the AgoraCallEvent base state so
 * it can pass between Android components. The parcel constructor must read the fields in exactly
 * the order writeToParcel writes them.
 */
package me.obvenia.obvenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import me.obvenia.obvenia.model.agora.AgoraCallEvent;

public class UpdateInfoEvent extends AgoraCallEvent{

    /**
     * Values for action_code; the two-argument constructor does not check that the code it is
     * given is one of them.
     */
    public static final int ACTION_UPDATE_NOTENAME = 1;
    public static final int ACTION_UPDATE_DELETE_FRIEND = 2;

    public String noteName;
    public int action_code;

    public UpdateInfoEvent(String noteName, int action_code) {
        super();
        this.noteName = noteName;
        this.action_code = action_code;
    }
    /**
     * Leaves noteName null and action_code 0, which matches neither action constant.
     */
    public UpdateInfoEvent() {
        super();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, so the parcel constructor calls super(in) before it reads noteName
        // and then action_code.
        super.writeToParcel(dest,flags);
        dest.writeString(this.noteName);
        dest.writeInt(this.action_code);
    }

    protected UpdateInfoEvent(Parcel in) {
        super(in);
        this.noteName = in.readString();
        this.action_code = in.readInt();
    }

    public static final Parcelable.Creator<UpdateInfoEvent> CREATOR = new Parcelable.Creator<UpdateInfoEvent>() {
        @Override
        public UpdateInfoEvent createFromParcel(Parcel source) {
            return new UpdateInfoEvent(source);
        }

        @Override
        public UpdateInfoEvent[] newArray(int size) {
            return new UpdateInfoEvent[size];
        }
    };
}
