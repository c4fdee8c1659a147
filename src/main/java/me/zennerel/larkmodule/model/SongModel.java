/*
 * Holds one song's id, text fields, source URL and singer, and moves them across parcels. The
 * singer is nested as a SingerModel Parcelable, and LarkInfoModel carries lists of these songs.
 */
package me.zennerel.larkmodule.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable song entry. audioId, the five strings and then singer are read back in the order
 * they are written.
 */
public class SongModel implements Parcelable {
    public int audioId;
    public String artist;
    public String lyric;
    public String nextLyric;
    public String name;
    public String originUrl;
    public SingerModel singer;

    public SongModel(Parcel in) {
        audioId = in.readInt();
        artist = in.readString();
        lyric = in.readString();
        nextLyric = in.readString();
        name = in.readString();
        originUrl = in.readString();
        // SingerModel's class loader lets the nested CREATOR be found. A null singer written by
        // writeParcelable comes back as null.
        singer = in.readParcelable(SingerModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(audioId);
        dest.writeString(artist);
        dest.writeString(lyric);
        dest.writeString(nextLyric);
        dest.writeString(name);
        dest.writeString(originUrl);
        // Written last, so it must also be read last in the Parcel constructor.
        dest.writeParcelable(singer, flags);
    }

    public static final Creator<SongModel> CREATOR = new Creator<SongModel>() {
        @Override
        public SongModel createFromParcel(Parcel in) {
            return new SongModel(in);
        }

        @Override
        public SongModel[] newArray(int size) {
            return new SongModel[size];
        }
    };

    /**
     * No-arg constructor leaves every field at its default, with singer null.
     */
    public SongModel() {
    }

}
