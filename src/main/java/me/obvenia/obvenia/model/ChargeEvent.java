/*
 * Call event subclass that also carries an integer money amount and sends it through a Parcel
 * after the parent's fields.
 */
package me.obvenia.obvenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import me.obvenia.obvenia.model.agora.AgoraCallEvent;

public class ChargeEvent extends AgoraCallEvent {

    public int money;

    public ChargeEvent(int money) {
        this.money = money;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The parent writes its fields first, so money is last; the Parcel constructor reads them
        // back in that same order.
        dest.writeInt(money);
    }

    public ChargeEvent() {
    }

    protected ChargeEvent(Parcel in) {
        super(in);
        // Must stay after super(in) to match the write order; reading out of order would shift
        // every value.
        money = in.readInt();
    }

    public static final Parcelable.Creator<ChargeEvent> CREATOR
            = new Parcelable.Creator<ChargeEvent>() {
        public ChargeEvent createFromParcel(Parcel source) {
            return new ChargeEvent(source);
        }

        public ChargeEvent[] newArray(int size) {
            return new ChargeEvent[size];
        }
    };
}
