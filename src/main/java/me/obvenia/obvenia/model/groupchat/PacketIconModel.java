/*
 * Describes a packet option with an id, message text, an array of icon strings and a send icon,
 * and round-trips it through an Android Parcel.
 */
package me.obvenia.obvenia.model.groupchat;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketIconModel implements Parcelable{

  public String[] icons;
  public String id;
  public String msg;
  public String send_icon;

  /**
   * Leaves icons null; writeStringArray and createStringArray carry a null array through as null.
   */
  public PacketIconModel(String id, String msg, String send_icon) {
    this.id = id;
    this.msg = msg;
    this.send_icon = send_icon;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * The Parcel order is id, msg, icons, send_icon, which differs from the field declaration order;
   * the Parcel constructor follows this write order, not the declarations.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.id);
    dest.writeString(this.msg);
    dest.writeStringArray(this.icons);
    dest.writeString(this.send_icon);
  }

  public PacketIconModel() {
  }

  protected PacketIconModel(Parcel in) {
    this.id = in.readString();
    this.msg = in.readString();
    this.icons = in.createStringArray();
    this.send_icon = in.readString();
  }

  public static final Creator<PacketIconModel> CREATOR = new Creator<PacketIconModel>() {
    @Override public PacketIconModel createFromParcel(Parcel source) {
      return new PacketIconModel(source);
    }

    @Override public PacketIconModel[] newArray(int size) {
      return new PacketIconModel[size];
    }
  };
}
