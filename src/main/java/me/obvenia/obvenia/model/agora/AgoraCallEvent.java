/*
 * Gives the call and live events a shared Parcelable base whose parcel format is empty. A subclass
 * therefore writes its own fields in writeToParcel and reads them back, in the same order, in its
 * Parcel constructor.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the call and live events. It holds no fields: it writes nothing to a parcel and its
 * Parcel constructor reads nothing, so a subclass's own fields follow super directly.
 */
public class AgoraCallEvent implements Parcelable {

    public AgoraCallEvent() {
    }

    protected AgoraCallEvent(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
