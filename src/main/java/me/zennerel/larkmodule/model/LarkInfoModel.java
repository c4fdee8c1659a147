/*
 * Parcelable room snapshot holding a room id, stage, team size, player and song lists, and a song
 * label. These are written and read in one fixed order and rebuilt through CREATOR.
 */
package me.zennerel.larkmodule.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import me.zennerel.model.data.lark.LarkPlayer;
import me.zennerel.model.data.lark.LarkSongLabel;

public class LarkInfoModel implements Parcelable {
    public String roomId;
    public int stage;
    public int teamMemberCount;
    public ArrayList<LarkPlayer> players;
    public ArrayList<SongModel> songs;
    public LarkSongLabel songLabel;

    public LarkInfoModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * misaligns every later field.
     */
    public LarkInfoModel(Parcel in) {
        roomId = in.readString();
        stage = in.readInt();
        teamMemberCount = in.readInt();
        // Typed lists pair with writeTypedList and rebuild each element through that type's
        // CREATOR.
        players = in.createTypedArrayList(LarkPlayer.CREATOR);
        songs = in.createTypedArrayList(SongModel.CREATOR);
        // The class loader lets readParcelable locate LarkSongLabel's CREATOR.
        songLabel = in.readParcelable(LarkSongLabel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomId);
        dest.writeInt(stage);
        dest.writeInt(teamMemberCount);
        dest.writeTypedList(players);
        dest.writeTypedList(songs);
        dest.writeParcelable(songLabel, flags);
    }

    public static final Creator<LarkInfoModel> CREATOR = new Creator<LarkInfoModel>() {
        @Override
        public LarkInfoModel createFromParcel(Parcel in) {
            return new LarkInfoModel(in);
        }

        @Override
        public LarkInfoModel[] newArray(int size) {
            return new LarkInfoModel[size];
        }
    };
}
