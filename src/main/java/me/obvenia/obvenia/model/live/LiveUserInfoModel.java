/*
 * Parcelable data holder for a user's profile in a live context, with name, gender, thumbnail,
 * slogan and integer relation, count, money, ban and link values. writeToParcel and the Parcel
 * constructor move all eleven fields in declaration order. A field added to one method must go
 * into the other at the same position.
 */
package me.obvenia.obvenia.model.live;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveUserInfoModel implements Parcelable {
	public int uid;
	public String name;
	public int gender;
	public String thumbnail;
	public String slogan;
	public int relation;
	public int focused_number;
	public int money_paid;
	public int money_income;
	public int ban;			//1代表被禁言0代表未被禁言（当前用户被禁言）
	public int link;			// 0代表未接入频道
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in declaration order; the Parcel constructor relies on exactly this sequence,
        // since parcels store no field names.
        dest.writeInt(this.uid);
        dest.writeString(this.name);
        dest.writeInt(this.gender);
        dest.writeString(this.thumbnail);
        dest.writeString(this.slogan);
        dest.writeInt(this.relation);
        dest.writeInt(this.focused_number);
        dest.writeInt(this.money_paid);
        dest.writeInt(this.money_income);
        dest.writeInt(this.ban);
        dest.writeInt(this.link);
    }

    public LiveUserInfoModel() {
    }

    /**
     * Reads values back in the order writeToParcel wrote them; a null string written reads back as
     * null.
     */
    protected LiveUserInfoModel(Parcel in) {
        this.uid = in.readInt();
        this.name = in.readString();
        this.gender = in.readInt();
        this.thumbnail = in.readString();
        this.slogan = in.readString();
        this.relation = in.readInt();
        this.focused_number = in.readInt();
        this.money_paid = in.readInt();
        this.money_income = in.readInt();
        this.ban = in.readInt();
        this.link = in.readInt();
    }

    /**
     * Android calls createFromParcel to rebuild a user from a parcel, and newArray to get a typed
     * array of the given size.
     */
    public static final Parcelable.Creator<LiveUserInfoModel> CREATOR = new Parcelable.Creator<LiveUserInfoModel>() {
        @Override
        public LiveUserInfoModel createFromParcel(Parcel source) {
            return new LiveUserInfoModel(source);
        }

        @Override
        public LiveUserInfoModel[] newArray(int size) {
            return new LiveUserInfoModel[size];
        }
    };
}
