/*
 * Holds one message event (sender uid, name, text and an int code) and flattens it into an Android
 * Parcel and back. Superclass state goes first in both directions, then the four fields; CREATOR
 * rebuilds instances through the Parcel constructor.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveRobot extends AgoraCallEvent {

  public int msg_uid;
  public String msg_name;
  public String msg_content;
  public int msg_gender;

  public LiveRobot(int msg_uid, String msg_name, String msg_content, int msg_gender) {
    this.msg_uid = msg_uid;
    this.msg_name = msg_name;
    this.msg_content = msg_content;
    this.msg_gender = msg_gender;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * The field order here (int, string, string, int) is the Parcel layout; the Parcel constructor
   * must read in the same order, or every later value shifts.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(this.msg_uid);
    dest.writeString(this.msg_name);
    dest.writeString(this.msg_content);
    dest.writeInt(this.msg_gender);
  }

  public LiveRobot() {
  }

  protected LiveRobot(Parcel in) {
    super(in);
    this.msg_uid = in.readInt();
    this.msg_name = in.readString();
    this.msg_content = in.readString();
    this.msg_gender = in.readInt();
  }

  public static final Parcelable.Creator<LiveRobot> CREATOR = new Parcelable.Creator<LiveRobot>() {
    @Override public LiveRobot createFromParcel(Parcel source) {
      return new LiveRobot(source);
    }

    @Override public LiveRobot[] newArray(int size) {
      return new LiveRobot[size];
    }
  };
}
