/*
 * Parcelable singer record of id, name, avatar and gender, read back in the same order
 * writeToParcel writes them.
 */
package me.zennerel.larkmodule.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SingerModel implements Parcelable {
    public int userId;
    public String name;
    public String avatar;
    public int gender;

    /**
     * The order must match writeToParcel: int, two strings, int. Any swap silently shifts the
     * fields.
     */
    public SingerModel(Parcel in) {
        userId = in.readInt();
        name = in.readString();
        avatar = in.readString();
        gender = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeInt(gender);
    }

    /**
     * Empty constructor for building instances outside of parceling, with every field left at its
     * default.
     */
    public SingerModel() {
    }

    public static final Creator<SingerModel> CREATOR = new Creator<SingerModel>() {
        @Override
        public SingerModel createFromParcel(Parcel in) {
            return new SingerModel(in);
        }

        @Override
        public SingerModel[] newArray(int size) {
            return new SingerModel[size];
        }
    };
}
