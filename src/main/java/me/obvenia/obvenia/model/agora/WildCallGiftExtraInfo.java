/*
 * Bundles a uid, a long call id and a second uid into a Parcelable so the three values can travel
 * between Android components. It has no superclass state, so the Parcel layout is just int, long,
 * int.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

public class WildCallGiftExtraInfo implements Parcelable {
  public int uid;
  public long call_id;
  public int tuid;

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.uid);
    dest.writeLong(this.call_id);
    dest.writeInt(this.tuid);
  }

  public WildCallGiftExtraInfo() {
  }

  public WildCallGiftExtraInfo(int uid, long call_id, int tuid) {
    this.uid = uid;
    this.call_id = call_id;
    this.tuid = tuid;
  }

  /**
   * Reads int, long, int in the order writeToParcel wrote them; reading call_id with readInt would
   * misalign the following tuid.
   */
  protected WildCallGiftExtraInfo(Parcel in) {
    this.uid = in.readInt();
    this.call_id = in.readLong();
    this.tuid = in.readInt();
  }

  public static final Parcelable.Creator<WildCallGiftExtraInfo> CREATOR =
      new Parcelable.Creator<WildCallGiftExtraInfo>() {
        @Override public WildCallGiftExtraInfo createFromParcel(Parcel source) {
          return new WildCallGiftExtraInfo(source);
        }

        @Override public WildCallGiftExtraInfo[] newArray(int size) {
          return new WildCallGiftExtraInfo[size];
        }
      };
}
