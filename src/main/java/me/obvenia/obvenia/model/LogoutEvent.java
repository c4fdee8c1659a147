/*
 * Parcelable logout event whose only extra data is a reason string, written after AgoraCallEvent's
 * data and read back after super(in).
 */
package me.obvenia.obvenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import me.obvenia.obvenia.model.agora.AgoraCallEvent;

public class LogoutEvent extends AgoraCallEvent implements Parcelable {

	/**
	 * Null unless set; writeString accepts null and readString returns it as null.
	 */
	public String reason;
	public LogoutEvent() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.reason);
	}

	protected LogoutEvent(Parcel in) {
		super(in);
		this.reason = in.readString();
	}

	public static final Parcelable.Creator<LogoutEvent> CREATOR = new Parcelable.Creator<LogoutEvent>() {
		public LogoutEvent createFromParcel(Parcel source) {
			return new LogoutEvent(source);
		}

		public LogoutEvent[] newArray(int size) {
			return new LogoutEvent[size];
		}
	};
}
