/*
 * Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk.api.BaseMediaObject): the base of the
 * objects a Weibo message carries; Parcelable so it travels in intent extras.
 */
package com.sina.weibo.sdk.api;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseMediaObject implements Parcelable {
    public String title;
    public String description;

    public BaseMediaObject() {
    }

    protected BaseMediaObject(Parcel in) {
        title = in.readString();
        description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
    }
}
