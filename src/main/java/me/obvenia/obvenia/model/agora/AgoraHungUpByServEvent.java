/*
 * Call event holding every field of a hang-up message, from ids and sequence numbers to a nested
 * Data status, all made Parcelable. writeToParcel emits the AgoraCallEvent base state and then
 * twelve fields in a fixed order. The parcel constructor reads them back in that same order, so a
 * new field must take the same slot on both sides.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

public class AgoraHungUpByServEvent extends AgoraCallEvent {

    public int uid;
    public String sid;
    public double last_update_time;
    public int msg_type;
    public String ssn;
    public int seq;
    public Data data;
    public String payload;
    public int channel;
    public long call_id;
    public int call_type;
    public int stop_match;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.uid);
        dest.writeString(this.sid);
        // last_update_time is a double, so it is written with writeDouble and read with
        // readDouble; pairing it with any other type would shift every later field.
        dest.writeDouble(this.last_update_time);
        dest.writeInt(this.msg_type);
        dest.writeString(this.ssn);
        dest.writeInt(this.seq);
        // Writes the class name of Data followed by its own fields, or a null marker when data is
        // null.
        dest.writeParcelable(this.data, flags);
        dest.writeString(this.payload);
        dest.writeInt(this.channel);
        // call_id is a long and must be read back with readLong to keep the following fields
        // aligned.
        dest.writeLong(this.call_id);
        dest.writeInt(this.call_type);
        dest.writeInt(this.stop_match);
    }

    public AgoraHungUpByServEvent() {
    }

    protected AgoraHungUpByServEvent(Parcel in) {
        super(in);
        this.uid = in.readInt();
        this.sid = in.readString();
        this.last_update_time = in.readDouble();
        this.msg_type = in.readInt();
        this.ssn = in.readString();
        this.seq = in.readInt();
        // Data's class loader is passed so the class named in the parcel can be found; a null
        // written earlier comes back as null.
        this.data = in.readParcelable(Data.class.getClassLoader());
        this.payload = in.readString();
        this.channel = in.readInt();
        this.call_id = in.readLong();
        this.call_type = in.readInt();
        this.stop_match = in.readInt();
    }

    /**
     * Nested status with a state number and a message, parcelled as its own object with state
     * written before msg.
     */
    public static class Data implements Parcelable {

        public int state;
        public String msg;

        public Data() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.state);
            dest.writeString(this.msg);
        }

        protected Data(Parcel in) {
            this.state = in.readInt();
            this.msg = in.readString();
        }

        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel source) {
                return new Data(source);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }

    /**
     * Android uses this static CREATOR to rebuild the event; it calls the parcel constructor,
     * which restores the base fields before this class's own.
     */
    public static final Parcelable.Creator<AgoraHungUpByServEvent> CREATOR = new Parcelable.Creator<AgoraHungUpByServEvent>() {
        @Override
        public AgoraHungUpByServEvent createFromParcel(Parcel source) {
            return new AgoraHungUpByServEvent(source);
        }

        @Override
        public AgoraHungUpByServEvent[] newArray(int size) {
            return new AgoraHungUpByServEvent[size];
        }
    };
}
