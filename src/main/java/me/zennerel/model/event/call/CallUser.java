/*
 * Describes the other party of a call and can be passed in a Parcel. writeToParcel writes id,
 * name, avatar, tags and price, and the Parcel constructor reads them back in that order. CREATOR
 * is what Android uses to rebuild it.
 */
package me.zennerel.model.event.call;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The other side of a call: who they are, their tags and their price per minute.
 */
public class CallUser implements Parcelable {
    public int userId;
    public String name;
    public String avatar;
    public String[] tags;
    public int price;

    /**
     * Leaves every field at its Java default: 0 for the numbers, and null for the strings and
     * tags.
     */
    public CallUser() {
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
        dest.writeStringArray(this.tags);
        dest.writeInt(this.price);
    }

    public CallUser(Parcel in) {
        this.userId = in.readInt();
        this.name = in.readString();
        this.avatar = in.readString();
        // createStringArray pairs with writeStringArray, so a null tags array comes back as null.
        this.tags = in.createStringArray();
        this.price = in.readInt();
    }

    public static final Creator<CallUser> CREATOR = new Creator<CallUser>() {
        @Override
        public CallUser createFromParcel(Parcel source) {
            return new CallUser(source);
        }

        @Override
        public CallUser[] newArray(int size) {
            return new CallUser[size];
        }
    };
}
