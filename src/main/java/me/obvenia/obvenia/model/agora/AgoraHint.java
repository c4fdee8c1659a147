/*
 * A hint message with a style number and a group name, made Parcelable so it can travel inside
 * Android bundles and intents. It has no parent state, so its parcel holds only these three
 * fields.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

public class AgoraHint implements Parcelable {

    public String msg;
    public int style;
    public String group_name;


    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // The write order msg, style, group_name must match the read order in the parcel
        // constructor; changing one side alone scrambles the fields.
        dest.writeString (this.msg);
        dest.writeInt (this.style);
        dest.writeString (this.group_name);
    }

    public AgoraHint () {}

    protected AgoraHint (Parcel in) {
        this.msg = in.readString ();
        this.style = in.readInt ();
        this.group_name = in.readString ();
    }

    /**
     * Android looks up this static CREATOR field to rebuild AgoraHint objects from a parcel.
     */
    public static final Creator<AgoraHint> CREATOR = new Creator<AgoraHint> () {
        @Override
        public AgoraHint createFromParcel (Parcel source) {
            return new AgoraHint (source);
        }

        @Override
        public AgoraHint[] newArray (int size) {
            return new AgoraHint[size];
        }
    };
}
