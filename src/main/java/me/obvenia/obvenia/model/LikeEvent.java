/*
 * Parcelable like event carrying two user ids, a count and an action code. These four ints are
 * appended after whatever AgoraCallEvent writes, and the Parcel constructor reads them back in the
 * same sequence.
 */
package me.obvenia.obvenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import me.obvenia.obvenia.model.agora.AgoraCallEvent;

public class LikeEvent extends AgoraCallEvent implements Parcelable{

	public int focused_count;
	public int action_type;
	public int uid;
	public int fuid;
	public LikeEvent()
	{
		
	}
	public LikeEvent(int focused_count,int action_type,int uid,int fuid)
	{
		this.uid = uid;
		this.fuid = fuid;
		this.focused_count = focused_count;
		this.action_type = action_type;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass data goes first, so super(in) consumes it before the ints are read.
		super.writeToParcel(dest, flags);
		dest.writeInt(uid);
		dest.writeInt(fuid);
		dest.writeInt(focused_count);
		dest.writeInt(action_type);
	}
	
	protected LikeEvent(Parcel in) {
		super(in);
		// The read order uid, fuid, focused_count, action_type must match writeToParcel; it
		// differs from the order of the four-argument constructor.
		this.uid = in.readInt();
		this.fuid = in.readInt();
		this.focused_count = in.readInt();
		this.action_type = in.readInt();
	}

	public static final Parcelable.Creator<LikeEvent> CREATOR = new Parcelable.Creator<LikeEvent>() {
		public LikeEvent createFromParcel(Parcel source) {
			return new LikeEvent(source);
		}

		public LikeEvent[] newArray(int size) {
			return new LikeEvent[size];
		}
	};
}
