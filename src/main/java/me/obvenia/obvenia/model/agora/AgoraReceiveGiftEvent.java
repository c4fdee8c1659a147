/*
 * Event that extends the call event with msg_type, uid, an sid string and a nested Data record.
 * Parceling nests: the parent's fields are written first, then uid, msg_type and sid, and finally
 * Data as a Parcelable, whose own fields follow in a fixed sequence. The Parcel constructors read
 * back in exactly the write order, so any added field must go in at the same position in both
 * places.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

public class AgoraReceiveGiftEvent extends AgoraCallEvent {
    public int msg_type;
    public int uid;
    public String sid;
    public Data data;

    /**
     * Gift payload that parcels its own eight fields, so the outer event can nest it through
     * writeParcelable.
     */
    public static class Data implements Parcelable {
        public int combo_total;
        public String image_url;
        public int uid;
        public String live_id;
        public int price;
        public String describe;
        public String id;
        public String combo_id;

        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.combo_total);
            dest.writeString(this.image_url);
            dest.writeInt(this.uid);
            dest.writeString(this.live_id);
            dest.writeInt(this.price);
            dest.writeString(this.describe);
            dest.writeString(this.id);
            dest.writeString(this.combo_id);
        }

        public Data() {
        }

        /**
         * Reads in the same order writeToParcel writes: int, string, int, string, int, then three
         * strings. Any mismatch shifts every later field.
         */
        protected Data(Parcel in) {
            this.combo_total = in.readInt();
            this.image_url = in.readString();
            this.uid = in.readInt();
            this.live_id = in.readString();
            this.price = in.readInt();
            this.describe = in.readString();
            this.id = in.readString();
            this.combo_id = in.readString();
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

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // uid is written before msg_type, the reverse of declaration order, and the Parcel
        // constructor mirrors this.
        dest.writeInt(this.uid);
        dest.writeInt(this.msg_type);
        dest.writeString(this.sid);
        dest.writeParcelable(this.data, flags);
    }

    public AgoraReceiveGiftEvent() {
    }

    protected AgoraReceiveGiftEvent(Parcel in) {
        super(in);
        this.uid = in.readInt();
        this.msg_type = in.readInt();
        this.sid = in.readString();
        // Passes Data's class loader so the nested type can be resolved. A null data written by
        // writeParcelable comes back as null.
        this.data = in.readParcelable(Data.class.getClassLoader());
    }


    public static final Parcelable.Creator<AgoraReceiveGiftEvent> CREATOR = new Parcelable.Creator<AgoraReceiveGiftEvent>() {
        @Override
        public AgoraReceiveGiftEvent createFromParcel(Parcel source) {
            return new AgoraReceiveGiftEvent(source);
        }

        @Override
        public AgoraReceiveGiftEvent[] newArray(int size) {
            return new AgoraReceiveGiftEvent[size];
        }
    };
}
