/*
 * Holds three lists of groups, split into admin, member and newbie, and moves them through an
 * Android Parcel as typed lists. The lists are written and read in that fixed order, and each is
 * rebuilt with TabfindGroupModel.CREATOR.
 */
package me.obvenia.obvenia.model.groupchat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import me.obvenia.obvenia.model.TabfindGroupModel;

public class GroupsModel implements Parcelable {
  public List<TabfindGroupModel> admin;
  public List<TabfindGroupModel> member;
  public List<TabfindGroupModel> newbie;

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(this.admin);
    dest.writeTypedList(this.member);
    dest.writeTypedList(this.newbie);
  }

  public GroupsModel() {
  }

  /**
   * createTypedArrayList returns whatever writeTypedList stored, including null for a null list;
   * changing the order of these three reads would put groups into the wrong list.
   */
  protected GroupsModel(Parcel in) {
    this.admin = in.createTypedArrayList(TabfindGroupModel.CREATOR);
    this.member = in.createTypedArrayList(TabfindGroupModel.CREATOR);
    this.newbie = in.createTypedArrayList(TabfindGroupModel.CREATOR);
  }

  public static final Parcelable.Creator<GroupsModel> CREATOR =
      new Parcelable.Creator<GroupsModel>() {
        @Override public GroupsModel createFromParcel(Parcel source) {
          return new GroupsModel(source);
        }

        @Override public GroupsModel[] newArray(int size) {
          return new GroupsModel[size];
        }
      };
}
