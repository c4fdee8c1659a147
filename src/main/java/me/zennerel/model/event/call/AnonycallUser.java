/*
 * Holds a user profile and its list of labels, and makes both the user and each label Parcelable
 * so they can be written into and rebuilt from an Android Parcel. Each class keeps the same rule:
 * writeToParcel and the Parcel constructor handle the fields in exactly the same order. The user
 * hands its label list to the typed-list calls, which write and rebuild each label through
 * AnonycallLabel's own writeToParcel and CREATOR.
 */
package me.zennerel.model.event.call;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AnonycallUser implements Parcelable {
    public int userId;
    public String name;
    public String avatar;
    public String nickname;
    public int gender;
    public int relationship;
    public String city;
    public String birthday;
    public List<AnonycallLabel> labels;

    /**
     * One label on a user; in a Parcel, matched is stored as a single byte, 1 for true and 0 for
     * false.
     */
    public static class AnonycallLabel implements Parcelable {
        public int id;
        public String name;
        public int scope;
        public boolean matched;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.name);
            dest.writeInt(this.scope);
            dest.writeByte((byte) (this.matched ? 1 : 0));
        }

        public AnonycallLabel() {
        }

        /**
         * Reads id, name, scope and then the matched byte, in the order writeToParcel wrote them;
         * any nonzero byte becomes true.
         */
        public AnonycallLabel(Parcel in) {
            this.id = in.readInt();
            this.name = in.readString();
            this.scope = in.readInt();
            this.matched = in.readByte() != 0;
        }

        public static final Creator<AnonycallLabel> CREATOR = new Creator<AnonycallLabel>() {
            @Override
            public AnonycallLabel createFromParcel(Parcel source) {
                return new AnonycallLabel(source);
            }

            @Override
            public AnonycallLabel[] newArray(int size) {
                return new AnonycallLabel[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.nickname);
        dest.writeInt(this.gender);
        dest.writeInt(this.relationship);
        dest.writeString(this.city);
        dest.writeString(this.birthday);
        // writeTypedList records the list size and then writes each label with its writeToParcel,
        // so this must stay the last write to match the constructor.
        dest.writeTypedList(this.labels);
    }

    public AnonycallUser() {
    }

    public AnonycallUser(Parcel in) {
        this.userId = in.readInt();
        this.name = in.readString();
        this.avatar = in.readString();
        this.nickname = in.readString();
        this.gender = in.readInt();
        this.relationship = in.readInt();
        this.city = in.readString();
        this.birthday = in.readString();
        // createTypedArrayList rebuilds each label through AnonycallLabel.CREATOR and must stay
        // last, matching the writer.
        this.labels = in.createTypedArrayList(AnonycallLabel.CREATOR);
    }

    /**
     * Android looks up this static CREATOR field to rebuild AnonycallUser objects and arrays from
     * a Parcel.
     */
    public static final Creator<AnonycallUser> CREATOR = new Creator<AnonycallUser>() {
        @Override
        public AnonycallUser createFromParcel(Parcel source) {
            return new AnonycallUser(source);
        }

        @Override
        public AnonycallUser[] newArray(int size) {
            return new AnonycallUser[size];
        }
    };
}
