/*
 * Parcelable data holder for one guest, so instances can travel through Android Parcels.
 * writeToParcel and the Parcel constructor handle every field in one shared order, which differs
 * from the declaration order. Any field added or moved must change in both methods at the same
 * position.
 */
package me.obvenia.obvenia.model.live;

import android.os.Parcel;
import android.os.Parcelable;

public class GuestModel implements Parcelable {

    public GuestModel () {
    }

    protected GuestModel(Parcel in) {
        // This assignment is always overwritten by the byte read last, so the final value comes
        // from the parcel.
        animating = false;
        update_time = in.readString();
        uid = in.readInt();
        gender = in.readInt();
        thumbnail = in.readString();
        state = in.readInt();
        tag = in.readString();
        avatar = in.readString();
        live_id = in.readString();
        join_time = in.readString();
        name = in.readString();
        link = in.readInt();
        sort_key = in.readInt();
        alpha = in.readFloat();
        // A written byte of 1 reads back as true and 0 as false; any nonzero byte counts as true.
        animating = in.readByte() != 0;
    }

    /**
     * Android calls createFromParcel to rebuild a guest from a parcel, and newArray to get a typed
     * array of the given size.
     */
    public static final Creator<GuestModel> CREATOR = new Creator<GuestModel>() {
        @Override
        public GuestModel createFromParcel(Parcel in) {
            return new GuestModel(in);
        }

        @Override
        public GuestModel[] newArray(int size) {
            return new GuestModel[size];
        }
    };

    public String live_id;
    public String join_time;
	public String update_time;
	public int uid;
	public String name;
	public String thumbnail;
	public String avatar;
	public int gender;
	public String tag;
	public int state;
	public int link;    //是否被采访
	public float alpha;     //占位，缓动渐变
	public int sort_key;        //用于笑点榜、惊喜排序
    public boolean animating = false;   //刷新是否正在动画

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(update_time);
        dest.writeInt(uid);
        dest.writeInt(gender);
        dest.writeString(thumbnail);
        dest.writeInt(state);
        dest.writeString(tag);
        dest.writeString(avatar);
        dest.writeString(live_id);
        dest.writeString(join_time);
        dest.writeString(name);
        dest.writeInt(link);
        dest.writeInt(sort_key);
        dest.writeFloat(alpha);
        dest.writeByte((byte) (animating ? 1 : 0));
    }
}
