/*
 * Parcelable data holder for one live session: its own fields, its owner's fields, and
 * viewer-related ints such as ban, relation, vote and selfUid. writeToParcel and the Parcel
 * constructor move all 23 fields in one shared order that is not the declaration order. share_url
 * comes right after priority, and relation, ban, selfUid, link and vote come last.
 */
package me.obvenia.obvenia.model.live;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveInfoModel implements Parcelable {
	public String live_id;
	public String name;
	public String background;
	public int state;

	public String create_time;
	public String keepalive_time;
	public String close_time;
	public int guest_number;
    public int unique_guest_number;
	public int priority;
	public int ban;		//被禁言
	public int relation;	//好友关系
	public int vote;		//是否已投票
	public String share_url;
	
	public int owner_uid;
	public int owner_gender;
	public String owner_name;
	public String owner_avatar;
	public String owner_thumbnail;
	public String owner_tag;
	public int owner_verify;
    public int link;
	
	/**
	 * Carried through the parcel like every other field, so it survives being passed between
	 * components.
	 */
	public int selfUid;	//记录自己的uid
	


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format; a Parcel holds no field names, so the constructor
        // must read in exactly this sequence or every later value shifts into the wrong field.
        dest.writeString(this.live_id);
        dest.writeString(this.name);
        dest.writeString(this.background);
        dest.writeInt(this.state);
        dest.writeString(this.create_time);
        dest.writeString(this.keepalive_time);
        dest.writeString(this.close_time);
        dest.writeInt(this.guest_number);
        dest.writeInt(this.unique_guest_number);
        dest.writeInt(this.priority);
        dest.writeString(this.share_url);
        dest.writeInt(this.owner_uid);
        dest.writeInt(this.owner_gender);
        dest.writeString(this.owner_name);
        dest.writeString(this.owner_avatar);
        dest.writeString(this.owner_thumbnail);
        dest.writeString(this.owner_tag);
        dest.writeInt(this.owner_verify);
        // These five ints close the sequence; a new field appended at the end of both methods
        // leaves all earlier positions unchanged.
        dest.writeInt(this.relation);
        dest.writeInt(this.ban);
        dest.writeInt(this.selfUid);
        dest.writeInt(this.link);
        dest.writeInt(this.vote);
    }

    /**
     * Leaves every field at its Java default, null for strings and 0 for ints.
     */
    public LiveInfoModel() {
    }

    /**
     * Rebuilds an instance by reading values in the order writeToParcel wrote them; a string
     * written as null reads back as null.
     */
    protected LiveInfoModel(Parcel in) {
        this.live_id = in.readString();
        this.name = in.readString();
        this.background = in.readString();
        this.state = in.readInt();
        this.create_time = in.readString();
        this.keepalive_time = in.readString();
        this.close_time = in.readString();
        this.guest_number = in.readInt();
        this.unique_guest_number = in.readInt();
        this.priority = in.readInt();
        this.share_url = in.readString();
        this.owner_uid = in.readInt();
        this.owner_gender = in.readInt();
        this.owner_name = in.readString();
        this.owner_avatar = in.readString();
        this.owner_thumbnail = in.readString();
        this.owner_tag = in.readString();
        this.owner_verify = in.readInt();
        this.relation = in.readInt();
        this.ban = in.readInt();
        this.selfUid = in.readInt();
        this.link = in.readInt();
        this.vote = in.readInt();
    }

    /**
     * Android calls createFromParcel to rebuild a session from a parcel, and newArray to get a
     * typed array of the given size.
     */
    public static final Parcelable.Creator<LiveInfoModel> CREATOR = new Parcelable.Creator<LiveInfoModel>() {
        @Override
        public LiveInfoModel createFromParcel(Parcel source) {
            return new LiveInfoModel(source);
        }

        @Override
        public LiveInfoModel[] newArray(int size) {
            return new LiveInfoModel[size];
        }
    };
}
