/*
 * Parcelable carrier for an action code, a user id string and a message type, written and read as
 * int, string, int.
 */
package me.obvenia.obvenia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageBridge implements Parcelable{
	public int action;
	public String uid;
	public int msg_type;
	
	/**
	 * msg_type is left at 0 by this constructor.
	 */
	public MessageBridge(int action , String uid)
	{
		this.action = action;
		this.uid = uid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.action);
		dest.writeString(this.uid);
		dest.writeInt(this.msg_type);
	}
	
	public MessageBridge() {
	}

	/**
	 * Fields must be read in write order; a mismatch shifts every later value.
	 */
	protected MessageBridge(Parcel in) {
		this.action = in.readInt();
		this.uid = in.readString();
		this.msg_type = in.readInt();
	}

	public static final Parcelable.Creator<MessageBridge> CREATOR = new Parcelable.Creator<MessageBridge>() {
		public MessageBridge createFromParcel(Parcel source) {
			return new MessageBridge(source);
		}

		public MessageBridge[] newArray(int size) {
			return new MessageBridge[size];
		}
	};
}
