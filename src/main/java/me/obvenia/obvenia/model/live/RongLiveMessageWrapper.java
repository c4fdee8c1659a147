/*
 * Carries a live message as one string body inside a Rong IM MessageContent registered under the
 * tag PWRC:PWLiveMsg. The body travels two ways. encode and the byte[] constructor turn it into
 * bytes and back using the platform default charset. writeToParcel and the Parcel constructor move
 * it through ParcelUtils.
 */
package me.obvenia.obvenia.model.live;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "PWRC:PWLiveMsg", flag = 0)
public class RongLiveMessageWrapper extends MessageContent {
    private String body;

    public RongLiveMessageWrapper(byte[] data) {
        super(data);
        // A null array leaves body null; an empty array gives an empty string.
        if (data != null) {
            body = new String(data);
        }
    }

    public RongLiveMessageWrapper() {
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public RongLiveMessageWrapper(String body) {
        super();
        this.body = body;
    }


    public static final Parcelable.Creator<RongLiveMessageWrapper> CREATOR = new Parcelable.Creator<RongLiveMessageWrapper>() {
        public RongLiveMessageWrapper createFromParcel(Parcel source) {
            return new RongLiveMessageWrapper(source);
        }

        public RongLiveMessageWrapper[] newArray(int size) {
            return new RongLiveMessageWrapper[size];
        }
    };

    public RongLiveMessageWrapper(Parcel in) {
        // Reads the single string written by writeToParcel, so the two must stay paired.
        body = ParcelUtils.readFromParcel(in);
    }


    @Override
    public byte[] encode() {
        // A null or empty body encodes to a zero-length array, which the byte[] constructor
        // decodes to an empty string rather than null.
        if(!TextUtils.isEmpty(body)) {
            // Uses the platform default charset, as the byte[] constructor does, so both ends must
            // share it.
            return body.getBytes();
        }
        return new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, body);
    }
}
