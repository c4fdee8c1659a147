/*
 * Group admin profile that can be passed between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor handle the four fields in the same fixed order, and CREATOR is the
 * hook the platform uses to rebuild instances and arrays.
 */
package me.obvenia.obvenia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupAdminModel implements Parcelable {

    public int gender;

    public String slogan;

    public String name;

    public String avatar;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order gender, slogan, name, avatar is part of the format and must match the reading
        // constructor.
        dest.writeInt(this.gender);
        dest.writeString(this.slogan);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
    }

    public GroupAdminModel() {
    }

    protected GroupAdminModel(Parcel in) {
        // Reads in exactly the write order; a new field must be added at the same position in both
        // methods.
        this.gender = in.readInt();
        this.slogan = in.readString();
        this.name = in.readString();
        this.avatar = in.readString();
    }

    public static final Parcelable.Creator<GroupAdminModel> CREATOR = new Parcelable.Creator<GroupAdminModel>() {
        public GroupAdminModel createFromParcel(Parcel source) {
            return new GroupAdminModel(source);
        }

        public GroupAdminModel[] newArray(int size) {
            return new GroupAdminModel[size];
        }
    };
}
