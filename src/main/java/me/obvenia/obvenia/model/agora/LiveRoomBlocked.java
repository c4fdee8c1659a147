/*
 * Carries a single text value as an event subtype and round-trips it through an Android Parcel,
 * superclass state first and the text after it.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveRoomBlocked extends AgoraCallEvent {
  public String msg_content;

  public LiveRoomBlocked(String msg_content) {
    this.msg_content = msg_content;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(this.msg_content);
  }

  /**
   * There is no no-arg constructor, so instances come only from the text constructor or from a
   * Parcel; super(in) runs first to consume the superclass part before the text.
   */
  protected LiveRoomBlocked(Parcel in) {
    super(in);
    this.msg_content = in.readString();
  }

  public static final Parcelable.Creator<LiveRoomBlocked> CREATOR = new Parcelable.Creator<LiveRoomBlocked>() {
    @Override public LiveRoomBlocked createFromParcel(Parcel source) {
      return new LiveRoomBlocked(source);
    }

    @Override public LiveRoomBlocked[] newArray(int size) {
      return new LiveRoomBlocked[size];
    }
  };
}
