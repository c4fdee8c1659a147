/*
 * Audio event marking finished playback, optionally holding an AudioPlayConfig. The config exists
 * only on the in-memory instance: writeToParcel and the Parcel constructor pass through just the
 * AudioEvent state. An instance rebuilt by CREATOR, or made with the no-argument constructor,
 * therefore has a null config.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

import me.obvenia.obvenia.service.audio.AudioPlayConfig;

public class AudioPlayCompleteEvent extends AudioEvent {


    private AudioPlayConfig config;
    public AudioPlayCompleteEvent(AudioPlayConfig config) {
        this.config = config;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public AudioPlayCompleteEvent() {
    }

    protected AudioPlayCompleteEvent(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AudioPlayCompleteEvent> CREATOR = new Parcelable.Creator<AudioPlayCompleteEvent>() {
        @Override
        public AudioPlayCompleteEvent createFromParcel(Parcel source) {
            return new AudioPlayCompleteEvent(source);
        }

        @Override
        public AudioPlayCompleteEvent[] newArray(int size) {
            return new AudioPlayCompleteEvent[size];
        }
    };
}
